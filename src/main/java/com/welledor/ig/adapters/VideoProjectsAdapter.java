/*
 * Renders the list of project folder names for the hosting VideoProjectsActivity, including a
 * special "tutorial" entry. The tutorial cell opens one of two demo video URLs, chosen by the
 * activity's type. Other cells show the folder's last-modified time and a thumbnail. In sticker
 * mode that is the folder's thumb.jpg through Glide. Otherwise it is the frame image at the stored
 * thumbnail position plus a strokes overlay through Picasso, grayed out for names without the
 * expected prefix. A click opens the sticker or drawing editor with the project ID and finishes
 * the list screen; unprefixed names get a dialog instead, and a long click hands the holder to
 * deleteProject.
 */
package com.welledor.ig.adapters;

import android.annotation.SuppressLint;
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

import com.welledor.ig.R;
import com.welledor.ig.VideoProjectManager;
import com.welledor.ig.activities.VideoDrawingActivity;
import com.welledor.ig.activities.VideoProjectsActivity;
import com.welledor.ig.activities.VideoStickersActivity;
import com.welledor.ig.utils.PhUtils;
import com.welledor.ig.views.VideoProjectThumbView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class VideoProjectsAdapter extends RecyclerView.Adapter<VideoProjectsAdapter.ViewHolder> {

    private Context context;
    private ArrayList<String> list_projects;
    private Gson gson;
    /**
     * This manager supplies the stored thumbnail position, while folder paths come from the
     * activity's own manager's video_folder.
     */
    private VideoProjectManager videoProjectManager;
    /**
     * Built on first need and then reused for every grayed cell.
     */
    ColorMatrixColorFilter grayscaleFilter;
    VideoProjectsActivity activity;

    public VideoProjectsAdapter(Context context, ArrayList<String> list_projects) {
        this.context = context;
        // The cast ties this adapter to a VideoProjectsActivity context; any other Context throws
        // ClassCastException.
        this.activity = (VideoProjectsActivity) context;
        this.list_projects = list_projects;
        gson = new Gson();
        videoProjectManager = new VideoProjectManager(context);
    }

    @Override
    public int getItemCount() {
        return list_projects.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VideoProjectsAdapter.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        String projectId_name = list_projects.get(position);

        // equalsIgnoreCase lets any casing of the name count as the tutorial entry. Visibilities,
        // text and listeners are reset in each branch because a holder may be recycled between
        // tutorial and project rows.
        if (projectId_name.equalsIgnoreCase("tutorial")) {
            holder.tutorialView.setVisibility(View.VISIBLE);
            holder.thumbImage.setVisibility(View.GONE);
            holder.thumbPathsImage.setVisibility(View.GONE);
            holder.drawingView.setVisibility(View.GONE);
            holder.lastEditedText.setText("");
            // Clears any delete handler a recycled project holder still carries.
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setOnClickListener(view -> {
                try {
                    PhUtils.ignoreNextAppStart();
                    if (activity.type.equals(activity.TYPE_VIDEO)) {
                        // startActivity throws ActivityNotFoundException when no app can view the
                        // URL; the catch below turns that into a logged no-op.
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(context.getString(R.string.scribbl_demo_video))));
                    } else {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(context.getString(R.string.scribbl_quick_demo_video))));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            // The name is appended directly to video_folder, so that folder path must end with a
            // separator.
            File file = new File(this.activity.videoProjectManager.video_folder + projectId_name);

            // File.lastModified returns 0 for a missing folder, which then formats as an
            // epoch-based date.
            long lastModifiedTime = file.lastModified();

            // The pattern gives the month abbreviation, day, 12-hour time and AM/PM marker, using
            // the device's default locale.
            @SuppressLint("SimpleDateFormat") DateFormat format2 = new SimpleDateFormat("MMM dd hh:mm a");

            Date date = new Date(lastModifiedTime);
            String dateTimeStr = format2.format(date);

            holder.lastEditedText.setText(dateTimeStr);

            if (activity.type.equals(activity.TYPE_STICKERS)) {
                holder.tutorialView.setVisibility(View.GONE);
                holder.thumbImage.setVisibility(View.VISIBLE);
                holder.thumbPathsImage.setVisibility(View.GONE);
                holder.drawingView.setVisibility(View.GONE);

                // gradient_bg is shown while loading and also when thumb.jpg is missing or
                // unreadable.
                Glide.with(context)
                        .load(Uri.fromFile(new File(this.activity.videoProjectManager.video_folder + projectId_name + "/thumb.jpg")))
                        .error(R.drawable.gradient_bg)
                        .placeholder(R.drawable.gradient_bg)
                        .into(holder.thumbImage);
            } else {

                // Projects without the current prefix are shown in grayscale
                if (!projectId_name.startsWith("040-")) {
                    if (grayscaleFilter == null) {
                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0);
                        grayscaleFilter = new ColorMatrixColorFilter(matrix);
                    }
                    // Filters are set or cleared on every bind because a recycled ImageView keeps
                    // its previous filter.
                    holder.thumbImage.setColorFilter(grayscaleFilter);
                    holder.thumbPathsImage.setColorFilter(grayscaleFilter);
                } else {
                    holder.thumbImage.setColorFilter(null);
                    holder.thumbPathsImage.setColorFilter(null);
                }

                holder.tutorialView.setVisibility(View.GONE);
                holder.thumbImage.setVisibility(View.VISIBLE);
                holder.thumbPathsImage.setVisibility(View.VISIBLE);

                // The stored position is text. If it is null or does not parse, the preview keeps
                // its default of 1.
                String lastPoint = videoProjectManager.getThumbDataNew(projectId_name);

                int lastPosition = 1;
                if (lastPoint != null) {
                    try {
                        lastPosition = Integer.parseInt("" + lastPoint);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // The position is zero-padded to four digits, so position 7 loads img0007.jpg from
                // the project folder.
                Picasso.get()
                        .load(new File(this.activity.videoProjectManager.video_folder + projectId_name + "/img" + String.format(Locale.ENGLISH, "%04d", lastPosition) + ".jpg"))
                        .into(holder.thumbImage);
                // The overlay bypasses Picasso's memory cache for both reading and storing, so the
                // file is read again from disk on each bind.
                Picasso.get()
                        .load(new File(this.activity.videoProjectManager.video_folder + projectId_name + "/thmpath.png"))
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(holder.thumbPathsImage);
            }

            holder.itemView.setOnClickListener(view -> {
                if (activity.type.equals(activity.TYPE_STICKERS)) {
                    Intent intent = new Intent(context, VideoStickersActivity.class);
                    intent.putExtra("projectID", projectId_name);
                    context.startActivity(intent);
                } else {
                    // Unprefixed names only get the dialog; the return also skips finish below, so
                    // the list stays open.
                    if (!projectId_name.startsWith("040-")) {
                        activity.showProjectCorruptedDialog();
                        return;
                    }
                    // The default here is 0 when no position is stored or it fails to parse,
                    // whereas the preview above falls back to 1.
                    int lastPosition = 0;
                    String lastPoint = videoProjectManager.getThumbDataNew(projectId_name);
                    if (lastPoint != null) {
                        try {
                            lastPosition = Integer.parseInt("" + lastPoint);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // Records the tapped row's bind position on the activity before the editor
                    // starts.
                    activity.editProjectPosition = position;
                    Intent intent = new Intent(context, VideoDrawingActivity.class);
                    intent.putExtra("projectID", projectId_name);
                    intent.putExtra("lastPosition", lastPosition);
                    context.startActivity(intent);
                }

                // Closes the list screen after either editor has been started.
                activity.finish();
            });

            // Returning true consumes the long press so that releasing it does not also fire the
            // click.
            holder.itemView.setOnLongClickListener(view -> {
                activity.deleteProject(holder);
                return true;
            });
        }
    }

    @NonNull
    @Override
    public VideoProjectsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_project, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Only notifies; the name must already be removed from list_projects.
     */
    public void removeItem(int position) {
        notifyItemRemoved(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView lastEditedText;
        ImageView thumbImage, thumbPathsImage;
        FrameLayout tutorialView;
        VideoProjectThumbView drawingView;

        public ViewHolder(View itemView) {
            super(itemView);

            thumbImage = itemView.findViewById(R.id.img_thumb);
            thumbPathsImage = itemView.findViewById(R.id.img_thumb_paths);
            lastEditedText = itemView.findViewById(R.id.txt_last_edited);
            tutorialView = itemView.findViewById(R.id.view_tutorial);
            drawingView = itemView.findViewById(R.id.drawingView);
        }
    }
}
