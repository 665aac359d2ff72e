/*
 * Binds each entry of a JSON array of sticker records to a RecyclerView row, reading its path,
 * frame count and type, and forwarding taps to the hosting VideoStickersActivity. The context
 * given to the constructor must be that activity, because the adapter calls its getSticker method
 * and reads its expanded flag. Each bind loads a preview GIF with Glide, shows a badge for
 * non-zero types and sizes the row from the expanded flag. removeItem and restoreItem only send
 * change notifications and never touch the array.
 */
package com.welledor.ig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.activities.VideoStickersActivity;
import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;

public class StickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private final VideoStickersActivity activity;
    private final JSONArray stickers_jsonArray;
    private final Context context;

    public StickersAdapter(Context context, JSONArray stickers_jsonArray){
        this.context = context;
        // The cast throws ClassCastException when the context is not a VideoStickersActivity.
        this.activity = (VideoStickersActivity)context;
        this.stickers_jsonArray = stickers_jsonArray;
    }

    private void selectSticker(String path, MyViewHolder holder, int frames, int stickerType, View view) {
        // Uses the holder's position at tap time rather than at bind time, so the index passed on
        // stays right after rows shift.
        activity.getSticker(path, holder.getAdapterPosition(), frames, stickerType);
    }

    @Override
    public int getItemCount() {
        // One row per array element, so an empty array shows no rows.
        return stickers_jsonArray.length();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        final MyViewHolder holder = (StickersAdapter.MyViewHolder) viewHolder;

        try {

            // Frames and type are stored as strings and parsed here. A non-numeric value throws
            // NumberFormatException, which the JSONException catch below does not handle.
            final String path = stickers_jsonArray.getJSONObject(holder.getAdapterPosition()).getString("path");
            final int frames = Integer.parseInt(stickers_jsonArray.getJSONObject(holder.getAdapterPosition()).getString("frames"));
            final int stickerType = Integer.parseInt(stickers_jsonArray.getJSONObject(holder.getAdapterPosition()).getString("type"));

            // Type 0 hides the badge and any other value, such as 1 or 2, shows it. Both branches
            // set visibility because a recycled row keeps the state from its previous bind.
            if (stickerType == 0){
                holder.stickerPro.setVisibility(View.GONE);
            }else{
                holder.stickerPro.setVisibility(View.VISIBLE);
            }

            Glide.with(context).load("https://stickers.example/anims/"+path+"/preview.gif")
                    .placeholder(R.drawable.sticker_placeholder)
                    .into(holder.stickerImage);

            // The listener is replaced on every bind so that a recycled row reports its current
            // sticker.
            holder.itemView.setOnClickListener(view -> selectSticker(path, holder, frames, stickerType, view));

            // When expanded is set, the row fills the parent's width; otherwise it wraps its
            // content.
            if (activity.expanded){
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.stickerLayout.setLayoutParams(params);
            }else{
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.stickerLayout.setLayoutParams(params);
            }

        } catch (JSONException e) {

            // A missing key skips the rest of the bind, so a recycled row keeps the image and
            // listener from its earlier bind.
            e.printStackTrace();

        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
        return new StickersAdapter.MyViewHolder(rootView);
    }

    public void removeItem(int position) {
        notifyItemRemoved(position);
    }

    public void restoreItem() {
        int itemCount = getItemCount();
        // Assumes the restored item sits at the end of the array: with 5 items, index 4 is
        // reported as inserted.
        notifyItemInserted(itemCount-1);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView stickerImage;
        public ImageView stickerPro;
        LinearLayout stickerLayout;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            stickerImage = itemView.findViewById(R.id.stickerImage);
            stickerPro = itemView.findViewById(R.id.stickerPro);
            stickerLayout = itemView.findViewById(R.id.sticker_item_layout);
        }
    }

}
