/*
 * Lists saved video or sticker projects, newest first, in a two-column staggered grid, with a
 * tutorial entry at the end. Each project is a folder under the project manager's video folder.
 * onCreate reads the project type from the intent and checks free storage. It then calls
 * setUpList, which deletes folders that lack a playable mp4 and hands the remaining names to the
 * adapter. Swiping a card asks for confirmation before its folder is deleted, and the new-project
 * button opens the crop screen and closes this one. onResume refreshes the logo and, depending on
 * editProjectPosition, rebuilds the list or redraws one card.
 */
package com.welledor.ig.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.welledor.ig.R;
import com.welledor.ig.SwipeToDeleteCallback;
import com.welledor.ig.Utils;
import com.welledor.ig.VideoProjectManager;
import com.welledor.ig.adapters.VideoProjectsAdapter;
import com.welledor.ig.helpers.FFprobeHelper;
import com.welledor.ig.utils.FileUtils;
import com.welledor.ig.utils.PhUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class VideoProjectsActivity extends AppCompatActivity {

    /**
     * Intent extra that picks which folders are listed; setUpList compares it against TYPE_VIDEO
     * and TYPE_STICKERS.
     */
    public String type;
    public String TYPE_VIDEO = "video";
    public String TYPE_STICKERS = "stickers";
    public VideoProjectManager videoProjectManager;
    ImageView logoImage, backButton;
    VideoProjectsAdapter projectsAdapter;
    FloatingActionButton newProjectButton;
    Snackbar storageSnackbar;
    /**
     * On resume, -1 means nothing to refresh and -99 means rebuild the whole list; any other value
     * is an adapter position whose card is redrawn.
     */
    public int editProjectPosition = -1;

    RecyclerView recyclerView;

    /**
     * Project folder names in display order; the adapter is built over this list, and its last
     * entry is the tutorial placeholder.
     */
    ArrayList<String> projectNames = new ArrayList<>();
    String cropActivityName = "VideoCropActivity";
    StaggeredGridLayoutManager layoutManager;

    public void logText(String str) {
    }

    /**
     * Called from the swipe callback with the swiped card; the position is captured here and used
     * later by both dialog buttons.
     */
    public void deleteProject(final RecyclerView.ViewHolder viewHolder) {
        final int position = viewHolder.getAdapterPosition();
        // The tutorial card can't be deleted: it is removed and appended back, and because
        // tutorial is always last, the re-add lands at the same index the insert is signalled for.
        if (projectNames.get(position).equalsIgnoreCase("tutorial")) {
            projectNames.remove(position);
            projectsAdapter.removeItem(position);
            projectNames.add("tutorial");
            projectsAdapter.notifyItemInserted(position);
            return;
        }
        // Not cancelable, so one of the two buttons must run, and the swiped card is either
        // removed or restored.
        new AlertDialog.Builder(VideoProjectsActivity.this)
                .setMessage(getString(R.string.project_delete_warning))
                .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The folder goes from disk first, then the name is removed from the list
                        // and the adapter.
                        deleteProjectFor(VideoProjectsActivity.this, projectNames.get(position));
                        projectNames.remove(position);
                        projectsAdapter.removeItem(position);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Removing and re-inserting the same name at the same index makes the grid
                        // redraw the card that was swiped out of view.
                        String str = projectNames.get(position);

                        projectNames.remove(position);
                        projectsAdapter.removeItem(position);

                        projectNames.add(position, str);
                        projectsAdapter.notifyItemInserted(position);
                    }
                }).show();
    }

    private void deleteProject(String projectName) {
        // video_folder is joined to the name with no separator added, so it is expected to end
        // with one.
        File directoryPath = new File(videoProjectManager.video_folder + projectName + "/");
        if (directoryPath.exists()) {
            FileUtils.deleteDirectory(directoryPath);
        }
    }

    /**
     * Removes each listed project's out subfolder if it is present; this runs after every list
     * rebuild.
     */
    private void deleteOutFolders() {
        for (String s : projectNames) {
            File directoryPath = new File(videoProjectManager.video_folder + s + "/out/");
            if (directoryPath.exists()) {
                FileUtils.deleteDirectory(directoryPath);
            }
        }
    }



    private void enableSwipeToDeleteAndUndo() {
        // Any swipe on a card goes into the confirm-or-restore flow of deleteProject(ViewHolder).
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this, 1) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                deleteProject(viewHolder);
            }
        };
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    /**
     * A video counts as good only if FFprobeHelper can be built for it and reports a duration
     * above zero; any exception gives false.
     */
    private boolean isVideoGood(File file) {
        String path = file.getAbsolutePath();
        long duration = 0;

        try {
            FFprobeHelper ffprobeHelper = new FFprobeHelper(path);
            duration = ffprobeHelper.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (duration > 0)
            return true;

        return false;
    }

    /**
     * Static entry point that forwards to the private folder delete; the dialog's positive button
     * uses it.
     */
    static void deleteProjectFor(VideoProjectsActivity videoProjectsActivity, String projectName) {
        videoProjectsActivity.deleteProject(projectName);
    }

    private void setLayout() {
        // Runs on every resume, so the logo follows the current purchase state.
        logoImage.setImageResource(PhUtils.hasActivePurchase() ? R.drawable.ic_nav_logo_scribbl_pro : R.drawable.ic_nav_logo_scribbl);
    }

    private void setUpAdapter() {
        // The first call creates the adapter over projectNames and attaches the swipe helper once;
        // later calls only notify that the data changed.
        if (projectsAdapter == null) {
            projectsAdapter = new VideoProjectsAdapter(this,projectNames);
            recyclerView.setAdapter(projectsAdapter);
            enableSwipeToDeleteAndUndo();
        } else {
            projectsAdapter.notifyDataSetChanged();
        }
    }

    private void setUpList() {
        try {
            // Cleared so that a rebuild on resume doesn't duplicate names.
            if (!projectNames.isEmpty()) {
                projectNames.clear();
            }
            File file = new File(videoProjectManager.video_folder);

            // On first use the folder is created with a .nomedia file inside it.
            if (!file.exists()) {
                file.mkdirs();

                String nomedia = file.getAbsolutePath() + "/.nomedia";
                File f = new File(nomedia);
                f.createNewFile();
            }

            File[] files = file.listFiles();

            // Sorts oldest modified first; the reverse below then puts the newest project at the
            // top.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return Long.compare(lhs.lastModified(), rhs.lastModified());
                }
            });
            for (File f : files) {
                if (f.isDirectory()) {
                    String projectName = f.getName();

                    // Sticker projects are folders whose names start with Quick_, and video
                    // projects are all others. For example, Quick_7 is listed only for stickers
                    // and must contain Quick_7/Quick_7.mp4.
                    if ((type.equals(TYPE_VIDEO) && !projectName.startsWith("Quick_")) || (type.equals(TYPE_STICKERS) && projectName.startsWith("Quick_"))) {
                        File videoFile = new File(f.getPath(), projectName + ".mp4");

                        // Folders of the listed type that lack their mp4, or whose mp4 fails
                        // isVideoGood, are deleted from disk instead of listed.
                        if (videoFile.exists()) {
                            if (isVideoGood(videoFile)) {
                                projectNames.add(projectName);
                            } else {
                                deleteProject(projectName);
                                logText("BAD FUCKING VIDEO FILE!!!!!!!!!!!!!!!");
                            }
                        } else {
                            deleteProject(projectName);
                        }
                    }
                }
            }

            Collections.reverse(projectNames);
            // Tutorial is added after the reverse so that it always stays last.
            projectNames.add("tutorial");
            deleteOutFolders();
            setUpAdapter();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showStorageWarning() {
        // Indefinite snackbar that stays until OK is pressed; it is kept in a field so the click
        // listener can dismiss it.
        storageSnackbar = Snackbar.make(findViewById(R.id.mainLyt), getString(R.string.storage_warning), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        storageSnackbar.dismiss();
                    }
                });
        View snackbarView = storageSnackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAlert));
        storageSnackbar.setActionTextColor(Color.WHITE);
        storageSnackbar.show();

    }

    /**
     * True when at least 1024 MB are free. For example, 4096-byte blocks with 262144 of them
     * available give 1073741824 bytes, which is exactly 1024 MB and passes.
     */
    boolean hasEnoughStorage() {
        // The project folder's parent, as the folder itself is made only later, by setUpList.
        StatFs stat = new StatFs(new File(videoProjectManager.video_folder).getParent());
        long bytesAvailabale = (long)stat.getBlockSizeLong() * (long)stat.getAvailableBlocksLong();
        long megabytesAvailable = bytesAvailabale / (1024 * 1024);

        return megabytesAvailable >= 1024;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge with transparent dark bars is set up before super.onCreate.
        EdgeToEdge.enable(
                this,
                SystemBarStyle.dark(Color.TRANSPARENT),
                SystemBarStyle.dark(Color.TRANSPARENT)
        );
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since window features must be set before content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        setContentView(R.layout.activity_video_projects);

        Utils.handleFullscreenInsets(this);
        // Read before setUpList, which filters folders by it.
        type = getIntent().getStringExtra("type");
        // Created before hasEnoughStorage and setUpList, which both read its video_folder.
        videoProjectManager = new VideoProjectManager(this);

        logoImage = findViewById(R.id.nav_logo);
        backButton = findViewById(R.id.nav_back);
        recyclerView = findViewById(R.id.recyclerView);
        newProjectButton = findViewById(R.id.fab_new_project);

        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);


        recyclerView.setLayoutManager(layoutManager);

        backButton.setOnClickListener(v -> finish());
        newProjectButton.setOnClickListener(v -> {

            // Marks a full rebuild for onResume.
            editProjectPosition = -99;
            Intent intent = new Intent(VideoProjectsActivity.this, VideoCropActivity.class);
            intent.putExtra("type", type);
            startActivity(intent);

            finish();


        });

        // Only warns; the list is still built below.
        if (!hasEnoughStorage()) {
            showStorageWarning();
        }

        setUpList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setLayout();
        // -99 rebuilds the list from disk; any value other than -1 redraws just that card.
        if (editProjectPosition == -99) {
            setUpList();
        } else if (editProjectPosition != -1) {
            projectsAdapter.notifyItemChanged(editProjectPosition);
        }

    }

    /**
     * A cancelable alert whose OK button simply dismisses it.
     */
    public void showProjectCorruptedDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.project_corrupted))
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(
                        getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();

    }
}
