/*
 * Lists saved projects by ID, each as a card with a last-edited date and a thumbnail. The ID
 * "tutorial" becomes a card that opens a web tutorial chosen by the activity's type. In stickers
 * mode a card shows the project's thumb.jpg through Glide. Otherwise it stacks a frame image,
 * chosen by the number stored as the project's thumb data, under a thmpath.png overlay, both
 * through Picasso, and it greys out IDs lacking the "040-" prefix. Tapping a project opens the
 * matching editor with the project ID and finishes the list activity, and long-pressing hands the
 * holder to the activity for deletion.
 */
package com.welledor.ig;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.activities.VideoDrawingActivity;
import com.welledor.ig.activities.VideoProjectsActivity;
import com.welledor.ig.activities.VideoStickersActivity;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class VideoProjectsAdapter extends RecyclerView.Adapter<VideoProjectsAdapter.ViewHolder> {
    /**
     * Built on first need and then shared by all greyed cards.
     */
    ColorMatrixColorFilter grayFilter;
    VideoProjectsActivity activity;
    private Context context;
    private ArrayList<String> list_projects;
    private Gson gson;
    /**
     * Reads thumb data; folder paths come from the activity's own manager instead.
     */
    private VideoProjectManager videoProjectManager;

    public VideoProjectsAdapter(Context context, ArrayList<String> list_projects) {
        this.context = context;
        this.activity = (VideoProjectsActivity) context;
        this.list_projects = list_projects;
        gson = new Gson();
        videoProjectManager = new VideoProjectManager(context);
    }

    private void openTutorialLink(View v) {
        try {
            if (activity.type.equals(activity.TYPE_VIDEO)) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://tutorial.example/videodemo")));
            } else {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://tutorial.example/quickdemo")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openProject(String projID, int pos, View v) {
        if (activity.type.equals(activity.TYPE_STICKERS)) {
            Intent intent = new Intent(context, VideoStickersActivity.class);
            intent.putExtra("projectID", projID);
            context.startActivity(intent);
        } else {
            // Same prefix test that greys the card in onBindViewHolder; such projects are not
            // opened.
            if (!projID.startsWith("040-")) {
                activity.showProjectCorruptedDialog();
                return;
            }
            String thumbData = videoProjectManager.getThumbDataNew(projID);
            // Stays 0 when there is no thumb data or it is not a number, e.g. "12" gives 12 and
            // "abc" leaves 0; the result is passed on as lastPosition.
            int listPos = 0;
            if (thumbData != null) {
                try {
                    listPos = Integer.parseInt("" + thumbData);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Records on the activity which card was opened before the activity finishes.
            activity.editProjectPosition = pos;
            Intent intent = new Intent(context, VideoDrawingActivity.class);
            intent.putExtra("projectID", projID);
            intent.putExtra("lastPosition", listPos);
            context.startActivity(intent);
        }
        // Runs after either branch, so opening any project closes this list.
        activity.finish();
    }

    private boolean onProjectLongClick(ViewHolder holder, View v) {
        activity.deleteProject(holder);
        // Returning true consumes the long press, so the click listener does not also fire.
        return true;
    }

    @Override
    public int getItemCount() {
        return list_projects.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        String projID = list_projects.get(position);
        if (projID.equalsIgnoreCase("tutorial")) {
            holder.tutorialView.setVisibility(View.VISIBLE);
            holder.thumbImage.setVisibility(View.GONE);
            holder.thumbPathsImage.setVisibility(View.GONE);
            holder.drawingView.setVisibility(View.GONE);
            // Holders are recycled, so the date from a previous project must be cleared.
            holder.lastEditedText.setText("");
            holder.itemView.setOnClickListener(v -> openTutorialLink(v));
        } else {
            // File.lastModified gives 0 for a missing folder, which formats as the epoch in the
            // local time zone.
            long lastModified = (new File(activity.videoProjectManager.video_folder + projID)).lastModified();
            // Hour 1-12 plus an AM/PM marker, e.g. "Mar 05 02:30 PM"; the month name and marker
            // follow the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd hh:mm a");
            Date resultDate = new Date(lastModified);
            holder.lastEditedText.setText(dateFormat.format(resultDate));
            if (activity.type.equals(activity.TYPE_STICKERS)) {
                holder.tutorialView.setVisibility(View.GONE);
                holder.thumbImage.setVisibility(View.VISIBLE);
                holder.thumbPathsImage.setVisibility(View.GONE);
                holder.drawingView.setVisibility(View.GONE);
                Glide.with(context)
                        .load(Uri.fromFile(new File(activity.videoProjectManager.video_folder + projID + "/thumb.jpg")))
                        .error(R.drawable.gradient_bg)
                        .placeholder(R.drawable.gradient_bg)
                        .into(holder.thumbImage);
            } else {
                if (!projID.startsWith("040-")) {
                    if (grayFilter == null) {
                        ColorMatrix matrix = new ColorMatrix();
                        // Saturation 0 turns every pixel grey.
                        matrix.setSaturation(0);
                        grayFilter = new ColorMatrixColorFilter(matrix);
                    }
                    holder.thumbImage.setColorFilter(grayFilter);
                    holder.thumbPathsImage.setColorFilter(grayFilter);
                } else {
                    // Cleared explicitly because a recycled holder may still carry the grey
                    // filter.
                    holder.thumbImage.setColorFilter(null);
                    holder.thumbPathsImage.setColorFilter(null);
                }

                holder.tutorialView.setVisibility(View.GONE);
                holder.thumbImage.setVisibility(View.VISIBLE);
                holder.thumbPathsImage.setVisibility(View.VISIBLE);
                // Starts at 1 here, unlike 0 when opening, so with no usable thumb data the card
                // shows img0001.jpg.
                int listPos = 1;
                String thumbData = videoProjectManager.getThumbDataNew(projID);
                if (thumbData != null) {
                    try {
                        listPos = Integer.parseInt("" + thumbData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The frame number is zero-padded to four ASCII digits, e.g. 12 becomes
                // img0012.jpg.
                Picasso.get().load(new File(activity.videoProjectManager.video_folder + projID + "/img" + String.format(Locale.ENGLISH, "%04d", listPos) + ".jpg")).into(holder.thumbImage);
                Picasso.get().load(new File(activity.videoProjectManager.video_folder + projID + "/thmpath.png")).
                        memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(holder.thumbPathsImage);

            }
            // Captures the bind-time position, which is handed to openProject.
            holder.itemView.setOnClickListener(v -> openProject(projID, position, v));
            holder.itemView.setOnLongClickListener(v -> onProjectLongClick(holder, v));

        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_project, parent, false);
        return new ViewHolder(view);
    }

    public void removeItem(int position) {
        // The caller must already have removed the ID from list_projects, or the count will
        // disagree.
        notifyItemRemoved(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbImage, thumbPathsImage;
        TextView lastEditedText;
        FrameLayout tutorialView;
        VideoProjectThumbView drawingView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbImage = itemView.findViewById(R.id.img_thumb);
            thumbPathsImage = itemView.findViewById(R.id.img_thumb_paths);
            lastEditedText = itemView.findViewById(R.id.txt_last_edited);
            tutorialView = itemView.findViewById(R.id.view_tutorial);
            drawingView = itemView.findViewById(R.id.drawingView);
        }
    }
}
