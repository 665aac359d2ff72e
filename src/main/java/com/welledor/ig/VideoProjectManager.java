/*
 * Manages project working folders under the app's external files directory and the small files
 * kept in each project. The constructor builds three folder paths, creates any that are missing
 * and prepares bounds-only bitmap decode options. createNewProject makes a project subfolder of
 * video_folder, and the other methods read and write files named after the project inside it. Most
 * I/O and JSON errors are logged or printed and turned into a null return or a skipped write
 * instead of being thrown. Thumbnail saves run on an AsyncTask, and a newer save cancels one that
 * is still running.
 */
package com.welledor.ig;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.welledor.ig.helpers.FFprobeHelper;
import com.welledor.ig.utils.FileUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoProjectManager {

    Context context;
    /**
     * Each path ends with a slash so a project name can be appended directly.
     */
    public String video_folder;
    public String image_folder;
    public String save_folder;

    /**
     * Holds the most recent thumbnail save, so the next save can cancel it.
     */
    SaveImageTask saveImageTask;

    /**
     * Shared by getProjectWidth and getProjectHeight. With inJustDecodeBounds set, decodeFile
     * fills only outWidth and outHeight and allocates no pixels.
     */
    BitmapFactory.Options decodeOptions;

    public VideoProjectManager(Context context) {
        this.context = context;
        video_folder = this.context.getExternalFilesDir("") + File.separator + ".ScribblVideoWork/";
        image_folder = this.context.getExternalFilesDir("") + File.separator + ".ScribblPhotoWork/";
        save_folder = this.context.getExternalFilesDir("") + File.separator + "Scribbl_Videos/";

        createFolders();

        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
    }

    /**
     * The two work folders get a .nomedia file, which keeps media scanners out, but only when the
     * folder is first created. The save folder gets none, so exported videos stay visible. A
     * failure in one try block is printed, and the next folder is still handled.
     */
    void createFolders() {
        try {
            File pictureFile = new File(video_folder);
            if (!pictureFile.exists()) {
                pictureFile.mkdirs();

                pictureFile = new File(pictureFile.getAbsolutePath() + "/.nomedia");
                pictureFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            File pictureFile = new File(image_folder);
            if (!pictureFile.exists()) {
                pictureFile.mkdirs();

                pictureFile = new File(pictureFile.getAbsolutePath() + "/.nomedia");
                pictureFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        File pictureFile = new File(save_folder);
        if (!pictureFile.exists()) {
            pictureFile.mkdirs();
        }
    }

    /**
     * Deletes only the project's name+"data" file, leaving the folder and other files in place. A
     * missing file is a no-op.
     */
    public void clearData(String projectName) {

        File file = new File(video_folder + projectName + "/" + projectName + "data");
        if (file.exists()) {
            file.delete();            
        }
    }

    /**
     * Same as clearData, but for the name+"thmdata" file.
     */
    public void clearThumbData(String projectName) {

        File file = new File(video_folder + projectName + "/" + projectName + "thmdata");
        if (file.exists()) {
            file.delete();            
        }
    }

    /**
     * Returns the project's out/ subfolder with a .nomedia marker inside, or null if the marker
     * cannot be created.
     */
    public File createExportFolder(String projectName) {
        File pictureFile = null;
        try {
            pictureFile = new File(video_folder + projectName + "/out/");

            FileUtils.createFolder(pictureFile);

            new File(pictureFile.getAbsolutePath() + "/.nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            pictureFile = null;
        }

        return pictureFile;
    }

    /**
     * The name is "040-" followed by the 15-digit timestamp from getUniqueID, with "Quick_" in
     * front in "stickers" mode. Two calls in the same millisecond produce the same name. Returns
     * null if the .nomedia file cannot be created.
     */
    public String createNewProject(String mode) {

        String projectName;

        try {
            projectName = "040-" + getUniqueID();

            if(mode.equals("stickers")) {
                projectName = "Quick_" + projectName;
            }

            String projectFolder = video_folder + projectName + "/";

            File pictureFile = new File(projectFolder);

            pictureFile.mkdirs();

            pictureFile = new File(pictureFile.getAbsolutePath() + "/.nomedia");
            pictureFile.createNewFile();

            return projectName;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the whole name+"data" file as text in the platform default charset. It returns null
     * if the file is missing or reading fails.
     */
    public String getData(String projectName) {

        try {
            File file = new File(video_folder + projectName + "/" + projectName + "data");
            //check whether file exists
            if (!file.exists()) {
                return null;
            }

            // The buffer is sized to the file length and filled by a single read call.
            byte[] fileData = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                in.read(fileData);
            } finally {
                in.close();
            }
            return new String(fileData);

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return null;
    }

    /**
     * Reads the height from the header of the project's first frame image, img0001.jpg, without
     * decoding its pixels.
     */
    public int getProjectHeight(String projectName) {
        BitmapFactory.decodeFile(video_folder + projectName + "/img0001.jpg", decodeOptions);
        return decodeOptions.outHeight;
    }

    public String getProjectPath(String projectName) {
        return video_folder + projectName + "/";
    }

    public int getProjectWidth(String projectName) {
        BitmapFactory.decodeFile(video_folder + projectName + "/img0001.jpg", decodeOptions);
        return decodeOptions.outWidth;
    }

    /**
     * Returns "width,height" as FFprobeHelper reports it for the project's name+".mp4", for
     * example "1920,1080".
     */
    public String getSourceVideoResolution(String projectName) {
        String sourcePath = video_folder + projectName + File.separator + projectName + ".mp4";
        FFprobeHelper fFprobeHelper = new FFprobeHelper(sourcePath);

        return fFprobeHelper.getWidth() + "," + fFprobeHelper.getHeight();
    }

    /**
     * Reads the same name+"data" file as getData, so sticker data and that data share one file,
     * and saving either one overwrites the other.
     */
    public String getStickersData(String projectName) {

        try {
            File file = new File(video_folder + projectName + "/" + projectName + "data");
            //check whether file exists
            if (!file.exists()) {
                return null;
            }

            byte[] fileData = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                in.read(fileData);
            } finally {
                in.close();
            }
            return new String(fileData);

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return null;
    }

    /**
     * Reads name+"thmdata", the file written by saveThumbData.
     */
    public String getThumbData(String projectName) {

        try {
            File file = new File(video_folder + projectName + "/" + projectName + "thmdata");
            //check whether file exists
            if (!file.exists()) {
                return null;
            }

            byte[] fileData = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                in.read(fileData);
            } finally {
                in.close();
            }
            return new String(fileData);

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return null;
    }

    /**
     * Reads name+"thmDataNew". In this class only SaveImageTask writes that file, together with
     * thmpath.png.
     */
    public String getThumbDataNew(String projectName) {

        try {
            File file = new File(video_folder + projectName + "/" + projectName + "thmDataNew");
            //check whether file exists
            if (!file.exists()) {
                return null;
            }

            byte[] fileData = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                in.read(fileData);
            } finally {
                in.close();
            }
            return new String(fileData);

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return null;
    }

    /**
     * Builds a timestamp to the millisecond in yyMMddHHmmssSSS form, which is 15 digits in the
     * default time zone.
     */
    public String getUniqueID() {
        return new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date());
    }

    /**
     * Parses the name+"metadata" file written by setVideoData. A missing file is logged to
     * Crashlytics, and a missing file, an I/O error or a parse error each returns null.
     */
    public JSONObject getVideoData(String projectName) {

        try {
            File file = new File(video_folder + projectName + "/" + projectName + "metadata");
            //check whether file exists
            if (!file.exists()) {
                FirebaseCrashlytics.getInstance().log("Metadata file does not exist!");
                return null;
            }

            byte[] fileData = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                in.read(fileData);
            } finally {
                in.close();
            }
            return new JSONObject(new String(fileData));

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passes the project's source name+".mp4" to FFprobeHelper and returns the duration it
     * reports.
     */
    public long getVideoDuration(String projectName) {
        String sourcePath = video_folder + projectName + File.separator + projectName + ".mp4";
        FFprobeHelper fFprobeHelper = new FFprobeHelper(sourcePath);
        return fFprobeHelper.getDuration();
    }

    /**
     * Has an empty body, so the thumbnail task's status messages go nowhere.
     */
    void logMessage(String message) {

    }

    /**
     * Deletes the file and then recreates it with the string's default-charset bytes. The project
     * folder must already exist, or opening the stream fails and only a log line results.
     */
    public void saveData(String data, String projectName) {

        try {
            File file = new File(video_folder + projectName + "/" + projectName + "data");
            if (file.exists()) {
                file.delete();                
            }

            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data.getBytes());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Only one save is tracked at a time, and a task still RUNNING is cancelled with interruption
     * before the new one starts. execute() uses AsyncTask's default serial executor, so the new
     * task runs after the earlier one ends. doInBackground never checks isCancelled, so a
     * cancelled task can still write its files.
     */
    public void savePathThumbImage(Bitmap bitmap, String projectName, String thumbData) {

        if(saveImageTask != null && saveImageTask.getStatus() == AsyncTask.Status.RUNNING) {
            saveImageTask.cancel(true);
        }

        saveImageTask = new SaveImageTask(bitmap, projectName, thumbData);
        saveImageTask.execute();
    }

    /**
     * Writes the same name+"data" file as saveData, in the same way.
     */
    public void saveStickersData(String data, String projectName) {

        try {
            File file = new File(video_folder + projectName + "/" + projectName + "data");
            if (file.exists()) {
                file.delete();                
            }

            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data.getBytes());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Writes name+"thmdata", which getThumbData reads back.
     */
    public void saveThumbData(String data, String projectName) {

        try {
            File file = new File(video_folder + projectName + "/" + projectName + "thmdata");
            if (file.exists()) {
                file.delete();                
            }

            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data.getBytes());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Stores the four values as one JSON object in name+"metadata", for example
     * {"fps":30,"videoWidth":1280,"videoHeight":720,"videoDuration":5000}. getVideoData reads it
     * back.
     */
    public void setVideoData(String projectName, int fps, int videoWidth, int videoHeight, long videoDuration) {
        try {
            JSONObject meta = new JSONObject();
            meta.put("fps", fps);
            meta.put("videoWidth", videoWidth);
            meta.put("videoHeight", videoHeight);
            meta.put("videoDuration", videoDuration);

            File file = new File(video_folder + projectName + "/" + projectName + "metadata");
            if (file.exists()) {
                file.delete();                
            }

            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(meta.toString().getBytes());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the thumbnail image and its text data off the main thread. doInBackground returns
     * true whatever the writes did, so onPostExecute takes the success branch whenever it runs.
     */
    private class SaveImageTask extends AsyncTask<String, Void, Boolean>{
        Bitmap bitmap;
        String projectName;
        String thumbData;

        public SaveImageTask(Bitmap bitmap, String projectName, String thumbData) {
            this.bitmap = bitmap;
            this.projectName = projectName;
            this.thumbData = thumbData;
        }

        @Override
        protected Boolean doInBackground(String... path) {
            FileOutputStream out;
            try {
                // The image file takes a fixed name inside the project folder, so each save
                // replaces the last one.
                File file = new File(video_folder + projectName + "/"+ "thmpath.png");
                out = new FileOutputStream(file);
                // PNG is lossless and ignores the quality value of 50.
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
                bitmap.setHasAlpha(true);
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This write is attempted even if the image write failed, because each write has its
            // own try block.
            try {
                File file = new File(video_folder + projectName + "/" + projectName + "thmDataNew");
                if (file.exists()) {
                    file.delete();
                }

                FileOutputStream fout = new FileOutputStream(file);
                try {
                    fout.write(thumbData.getBytes());
                } finally {
                    fout.close();
                }
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }

            return true;
        }

        @Override
        protected void onCancelled() {
            // The two cancel hooks only pass messages to the empty logMessage.
            super.onCancelled();
            logMessage("Thumb Image Save Cancelled.............");
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            logMessage("Thumb Image Save Cancelled 2.............");
        }

        @Override
        protected void onPostExecute(Boolean status) {
            if(status) {
                logMessage("Thumb Image Saved Successfully..........");
            } else {
                logMessage("Thumb Image Save Failed.........");
            }
        }
    }
}
