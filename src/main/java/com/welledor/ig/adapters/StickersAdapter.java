/*
 * Binds a JSON array of sticker entries to a RecyclerView, one item per array element. Each bind
 * reads the entry's path, frame count and type strings. It shows a badge for non-zero types and
 * loads a preview GIF through Glide from a URL built by StorageHelper.getDownloadUrl. A click
 * hands the entry back to the hosting VideoStickersActivity, and the activity's expanded flag
 * decides whether items stretch to the parent width. The adapter keeps the array by reference, so
 * removeItem and restoreItem only notify; the caller changes the array first.
 */
package com.welledor.ig.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.R;
import com.welledor.ig.activities.VideoStickersActivity;
import com.bumptech.glide.Glide;
import com.telriro.storagehelper.StorageHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class StickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final JSONArray stickers_jsonArray;
    private final VideoStickersActivity activity;

    public StickersAdapter(Context context, JSONArray stickers_jsonArray) {
        this.context = context;
        // The cast means this adapter can only be built with a VideoStickersActivity as its
        // context; any other Context throws ClassCastException here.
        activity = (VideoStickersActivity) context;
        this.stickers_jsonArray = stickers_jsonArray;
    }


    @Override
    public int getItemCount() {
        return stickers_jsonArray.length();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;

        String path = null;
        int frames;
        try {
            // Entries are read at the holder's adapter position, not the bind argument. A missing
            // key throws JSONException and ends the bind early, so the recycled view keeps what it
            // showed before. Integer.parseInt throws NumberFormatException on non-numeric text,
            // which is not a JSONException.
            path = stickers_jsonArray.getJSONObject(myViewHolder.getAdapterPosition()).getString("path");
            frames = Integer.parseInt(stickers_jsonArray.getJSONObject(myViewHolder.getAdapterPosition()).getString("frames"));
            int type = Integer.parseInt(stickers_jsonArray.getJSONObject(myViewHolder.getAdapterPosition()).getString("type"));

            // Any non-zero type shows the badge, but the click below passes true only for type 1.
            // So type 2 shows the badge and passes false.
            if (type != 0) {
                myViewHolder.stickerPro.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.stickerPro.setVisibility(View.GONE);
            }

            Glide.with(context)
                    .load(StorageHelper.getDownloadUrl("animations", path, "preview.gif?inline=false/"))
                    .placeholder(R.drawable.sticker_placeholder)
                    .into(myViewHolder.stickerImage);

            // path is reassigned after its null start, so it must be copied into a final local
            // before the lambda can capture it.
            final String finalPath = path;
            myViewHolder.itemView.setOnClickListener(view -> {
                // The position is read when the click happens, so it reflects moves made after the
                // bind.
                activity.getSticker(finalPath, myViewHolder.getAdapterPosition(), frames, (type == 1), false);
            });

            // Both branches set layout params on every bind because holders are recycled and would
            // otherwise keep the width chosen under the other mode.
            if (activity.expanded) {
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                myViewHolder.stickerItemLayout.setLayoutParams(layoutParams);
            } else {
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                myViewHolder.stickerItemLayout.setLayoutParams(layoutParams);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Only notifies; the entry must already be gone from the shared array, or getItemCount and the
     * notification disagree.
     */
    public void removeItem(int position) {
        notifyItemRemoved(position);
    }

    /**
     * Announces an insertion at the last index, so the restored entry is expected at the array's
     * end; with 5 entries after restoring, index 4 is announced.
     */
    public void restoreItem() {
        notifyItemInserted(getItemCount() - 1);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView stickerImage, stickerPro;
        LinearLayout stickerItemLayout;

        public MyViewHolder(View itemView) {
            super(itemView);

            stickerImage = (ImageView) itemView.findViewById(R.id.stickerImage);
            stickerPro = (ImageView) itemView.findViewById(R.id.stickerPro);
            stickerItemLayout = (LinearLayout) itemView.findViewById(R.id.sticker_item_layout);
        }
    }
}
