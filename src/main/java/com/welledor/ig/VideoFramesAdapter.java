/*
 * Binds each recorded frame to a list item showing the frame's image file, its 1-based number, and
 * a VideoFrameThumbView preview of that frame's strokes. The constructor fixes one thumbnail side
 * in dp, and updateThumb derives the other side from the drawing surface's aspect ratio, then
 * passes matching scale factors to the thumb view. The scale fields are shared by all rows and
 * start at 0, so binds made before any update schedule a delayed rebind. Taps and long presses
 * forward the position to the hosting VideoDrawingActivity, which the context must be.
 */
package com.welledor.ig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.activities.VideoDrawingActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class VideoFramesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    Picasso picasso;
    ArrayList<String> framePaths;
    private final Context context;
    VideoDrawingActivity activity;

    public VideoFramesAdapter(Context context, ArrayList<String> files) {
        this.context = context;
        activity = (VideoDrawingActivity) context;
        this.framePaths = files;

        // Landscape surfaces fix the width at 76 dp, and all others fix the height at 60 dp. The
        // other side stays 0 until updateThumb derives it.
        if (activity.sv_width > activity.sv_height) {
            thumbWidth = Utils.dpToPx(76);
        } else {
            thumbHeight = Utils.dpToPx(60);
        }


        picasso = new Picasso.Builder(context).build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_frame, parent, false);
        return new VideoFramesAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {


        MyViewHolder frameHolder = (MyViewHolder) holder;


        //Refresh the frames if scales are 0
        if (scaleX == 0 || scaleY == 0) {
            // Zero scales mean no updateThumb has completed yet. After one second this row is
            // rebound, which posts updateThumb again.
            frameHolder.thumbView.postDelayed(() -> refreshFrame(position), 1000);
        }

        // post queues the sizing work on the view's message queue, so it runs after this bind
        // returns.
        frameHolder.thumbView.post(() -> updateThumb(position, frameHolder));

            try {
                // fit() makes Picasso wait until the ImageView is measured, and centerInside
                // scales the decoded file to fit within it.
                picasso.load(new File(framePaths.get(position)))
                        .noFade()
                        .fit()
                        .centerInside()
                        .into(frameHolder.image);
            } catch (Exception e) {
                e.printStackTrace();
            }
            frameHolder.frameNumber.setText("" + (position + 1));

            frameHolder.itemView.setOnClickListener(v -> scrollToFrame(position, v));

            frameHolder.itemView.setOnLongClickListener(v -> onFrameLongClick(position, v));


    }

    private void setUpFramePreview(MyViewHolder frameHolder, int position) {

    }


    @Override
    public int getItemCount() {
        return framePaths.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView frameNumber;
        VideoFrameThumbView thumbView;

        public MyViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.img);
            frameNumber = view.findViewById(R.id.frame_number);
            thumbView = view.findViewById(R.id.frameThumbView);
        }
    }

    int thumbWidth = 0;
    int thumbHeight = 0;

    float scaleX = 0;
    float scaleY = 0;

    private void refreshFrame(int position) {
        // No payload-aware bind is overridden here, so the default forwards to onBindViewHolder
        // and the row is fully rebound.
        notifyItemChanged(position, activity.list_all_paths);
    }

    private void updateThumb(int position, MyViewHolder holder) {
        try {
            // Positions without a stroke list are left without a preview.
            if(position>=activity.list_all_paths.size()){
                return;
            }

            // Derives the missing side with integer math: a 1080x1920 surface with a 150 px height
            // gives a width of 150 * 1080 / 1920 = 84.
            if (thumbWidth > thumbHeight) {
                thumbHeight = thumbWidth * activity.sv_height / activity.sv_width;
            } else {
                thumbWidth = thumbHeight * activity.sv_width / activity.sv_height;
            }

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.thumbView.getLayoutParams();
            params.height = thumbHeight;
            params.width = thumbWidth;
            holder.thumbView.setLayoutParams(params);

            //Scale from drawing size to thumbnail size
            scaleX = (float) ((double) thumbWidth / activity.sv_width);
            scaleY = (float) ((double) thumbHeight / activity.sv_height);
            // The factors are set before setList because setList reads them.
            holder.thumbView.setScaleFactor(scaleX, scaleY);

            //Set Paths list
            holder.thumbView.setList(activity.list_all_paths.get(position));
            holder.thumbView.invalidate();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scrollToFrame(int position, View v) {
        activity.scrollTo(position);
    }

    private boolean onFrameLongClick(int position, View v) {

        activity.scrollTo(position);
        activity.showFrameOptions(position);

        // Returning false leaves the long press unconsumed.
        return false;
    }

}
