/*
 * Shows one thumbnail per video frame, pairing the frame image, loaded by Picasso from a file
 * path, with an overlay that draws that frame's strokes from the hosting VideoDrawingActivity's
 * list_all_paths. The constructor fixes one thumbnail side from the drawing's orientation. The
 * first posted bind derives the other side from sv_width and sv_height and caches it, with the
 * scale factors, in fields shared by all items. Until those scales are set, each bind schedules a
 * rebind of its item a second later. Clicks and long clicks report the frame index back to the
 * activity.
 */
package com.welledor.ig.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.R;
import com.welledor.ig.Utils;
import com.welledor.ig.activities.VideoDrawingActivity;
import com.welledor.ig.views.VideoFrameThumbView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class VideoFramesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    ArrayList<String> framePaths;
    VideoDrawingActivity activity;
    Picasso picasso;

    /**
     * Only one side is set in the constructor; the other stays 0 until the first posted pass fills
     * it from the aspect ratio.
     */
    int thumbWidth = 0;
    int thumbHeight = 0;

    /**
     * Ratio of thumbnail size to drawing size; 0 means not yet computed, which triggers the
     * delayed rebind.
     */
    float scaleX = 0;
    float scaleY = 0;

    public VideoFramesAdapter(Context context, ArrayList<String> framePaths) {
        this.context = context;
        this.activity = (VideoDrawingActivity) context;
        this.framePaths = framePaths;
        // Landscape drawings get a fixed width of 76 dp, all others a fixed height of 60 dp.
        if (activity.sv_width > activity.sv_height) {
            thumbWidth = Utils.dpToPx(76);
        } else {
            thumbHeight = Utils.dpToPx(60);
        }

        picasso = new Picasso.Builder(context).build();
    }

    @Override
    public int getItemCount() {
        return framePaths.size();
    }

    private void setUpFramePreview(@NonNull VideoFramesAdapter.MyViewHolder myViewHolder, int i) {
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        // The payload makes this a partial change, but this class overrides only the two-argument
        // bind, so the whole item is bound again.
        if (scaleX == 0 || scaleY == 0) {
            myViewHolder.thumbView.postDelayed(() -> {
                notifyItemChanged(i, activity.list_all_paths);
            }, 1000);
        }

        // Posted so it runs after the view is attached; the index check skips frames that have no
        // stroke list.
        myViewHolder.thumbView.post(() -> {
            try {
                if (i >= activity.list_all_paths.size()) {
                    return;
                }
                // Example: a 1080x1920 drawing is portrait, so only thumbHeight is set, say 120
                // px. Width 0 is not greater, so thumbWidth = 1080 * 120 / 1920 = 67 with integer
                // division. Later runs take the same branch and get the same value.
                int height = thumbHeight;
                int width = thumbWidth;
                // Derive the missing side from the drawing's aspect ratio
                if (width > height) {
                    thumbHeight = activity.sv_height * width / activity.sv_width;
                } else {
                    thumbWidth = activity.sv_width * height / activity.sv_height;
                }

                // The cast requires the overlay's parent to be a FrameLayout; otherwise the
                // ClassCastException is caught below and the overlay keeps its old size.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) myViewHolder.thumbView.getLayoutParams();
                layoutParams.height = thumbHeight;
                layoutParams.width = thumbWidth;
                myViewHolder.thumbView.setLayoutParams(layoutParams);

                // Dividing as doubles keeps the fraction; 67 / 1080 gives about 0.062.
                scaleX = (float) ((double) thumbWidth / (double) activity.sv_width);
                scaleY = (float) ((double) thumbHeight / (double) activity.sv_height);

                myViewHolder.thumbView.setScaleFactor(scaleX, scaleY);
                myViewHolder.thumbView.setList(activity.list_all_paths.get(i));
                myViewHolder.thumbView.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        try {
            // fit() waits until the ImageView is measured and scales the decoded file to that
            // size.
            picasso.load(new File(framePaths.get(i))).noFade().fit().centerInside().into(myViewHolder.frameImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Frame labels are one-based, so index 0 reads "1".
        myViewHolder.frameNumber.setText("" + (i + 1));
        // The listeners capture the bind index i, so they report the position the item had at its
        // last bind.
        myViewHolder.itemView.setOnClickListener(view -> {
            activity.scrollTo(i);
        });

        myViewHolder.itemView.setOnLongClickListener(view -> {
            activity.scrollTo(i);
            activity.showFrameOptions(i);
            // Returning false leaves the long press marked as not consumed.
            return false;
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frame, parent, false);

        return new MyViewHolder(view);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView frameImage;
        TextView frameNumber;
        VideoFrameThumbView thumbView;

        public MyViewHolder(View itemView) {
            super(itemView);

            frameImage = itemView.findViewById(R.id.img);
            frameNumber = itemView.findViewById(R.id.frame_number);
            thumbView = itemView.findViewById(R.id.frameThumbView);
        }
    }

}
