/*
 * Binds a JSON array of sticker entries to a RecyclerView. Each row shows a preview image loaded
 * with Glide from the entry's "path", a pro badge when its "type" is nonzero, and a width chosen
 * from the host activity's expanded flag. The adapter only reads the array. removeItem and
 * restoreItem only notify the view, so the caller must change the array first.
 */
package com.welledor.ig.zippedAnimClasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.R;
import com.welledor.ig.activities.VideoStickersActivity;
import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;

public class StickersAdapterr extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Held by reference from the caller; changes made to it outside show up on the next bind or
     * count.
     */
    private final JSONArray stickers_jsonArray;
    private final VideoStickersActivity activity;

    public StickersAdapterr(Context context, JSONArray data) {
        this.context = context;
        // The context must be a VideoStickersActivity, or this cast throws at construction; bind
        // reads its expanded field.
        activity = (VideoStickersActivity) context;
        stickers_jsonArray = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final MyViewHolder vh = (MyViewHolder) holder;

        try {
            // Each entry needs "path", "frames" and "type"; a missing key throws JSONException,
            // caught below, leaving the row partly bound, while a non-numeric "frames" or "type"
            // throws NumberFormatException, which is not caught.
            final String animFolder = stickers_jsonArray.getJSONObject(vh.getAdapterPosition()).getString("path");
            final int frames = Integer.parseInt(stickers_jsonArray.getJSONObject(vh.getAdapterPosition()).getString("frames"));

            int stickerType = Integer.parseInt(stickers_jsonArray.getJSONObject(vh.getAdapterPosition()).getString("type"));

            // Any type other than 0 shows the badge, e.g. type 2 makes it visible.
            if (stickerType == 0)
                vh.stickerPro.setVisibility(View.GONE);
            else
                vh.stickerPro.setVisibility(View.VISIBLE);


            // For path "cat" this loads .../anims/cat/preview.gif, showing the placeholder until
            // it arrives.
            Glide.with(context)
                    .load("https://anims.example/anims/" + animFolder + "/preview.gif")
                    .placeholder(R.drawable.sticker_placeholder)
                    .into(vh.stickerImage);

            vh.itemView.setOnClickListener(view -> {

            });

            // Expanded mode makes each item match the parent's width; otherwise it wraps its
            // content.
            if(activity.expanded){
                ViewGroup.LayoutParams rparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                vh.stickerItemLayout.setLayoutParams(rparams);
            }else {
                ViewGroup.LayoutParams rparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                vh.stickerItemLayout.setLayoutParams(rparams);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return stickers_jsonArray.length();
    }

    /**
     * Only notifies; getItemCount reads the array, so the entry must already be gone from it.
     */
    public void removeItem(int position) {
        notifyItemRemoved(position);
    }

    /**
     * Announces an insert at the last index, so the restored entry must already be appended to the
     * end of the array.
     */
    public void restoreItem() {
        notifyItemInserted(getItemCount() - 1);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView stickerImage;
        public ImageView stickerPro;
        LinearLayout stickerItemLayout;

        public MyViewHolder(View view) {
            super(view);
            stickerImage = view.findViewById(R.id.stickerImage);
            stickerPro = view.findViewById(R.id.stickerPro);
            stickerItemLayout = view.findViewById(R.id.sticker_item_layout);
        }
    }
}
