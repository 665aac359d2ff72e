/*
 * Talks to the app's backend and keeps encrypted copies of its replies in the cache directory.
 * getAnimationsData and getAppData both read the cached copy to find its "jsonv" version and send
 * that version as checkid. If the decrypted reply is "noupdate" they decrypt the cached copy
 * instead; otherwise they store the new encrypted reply over it. sendReceiveData encrypts a JSON
 * request, posts it with OkHttp to the api_url string resource and decrypts the answer, and
 * sendTokenToServer runs it on an AsyncTask. The fetch path keeps urlString, lastResponse and the
 * connection in shared fields without any locking.
 */
package com.welledor.ig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonData {

    public URL url = null;
    public HttpURLConnection urlConnection = null;
    public HttpsURLConnection httpsURLConnection = null;
    /**
     * Input of fetchFromUrl; each get method sets it just before the call.
     */
    public String urlString = "";
    String apiUrl;
    OkHttpClient httpClient = new OkHttpClient();
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Last body read from lastUrlString, or the string "null" when there is none; used as the
     * fallback when a later fetch fails.
     */
    String lastResponse = "null";
    private String lastUrlString = "";
    Context context;
    /**
     * Written by sendTokenToServer and read later by LongOperation on its background thread.
     */
    private String jsonQuery;
    SharedPreferences prefs;
    /**
     * Set by sendTokenToServer; tells LongOperation whether to record "sentType" after a
     * successful reply.
     */
    boolean saveSentType;

    public JsonData(Context context) {
        // If the resource lookup throws, apiUrl stays null and only the stack trace is printed.
        try {
            this.context = context;
            apiUrl = context.getString(R.string.api_url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing, so every logText call in this class produces no output.
     */
    private void logText(String text) {
    }

    /**
     * Reads the file under app_directory line by line and adds '\n' after each line, so callers
     * trim the result. Any failure, including a missing file, returns the string "null".
     */
    private String getDataFromCache(String FILENAME) {
        try {
            File dir = new File(context.getCacheDir(), "app_directory");
            File readFile = new File(dir, FILENAME);

            FileInputStream fis = new FileInputStream(readFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return "null";
        }
    }

    /**
     * Creates the directory on first use and replaces the whole file each time; write errors are
     * only printed.
     */
    private void saveDataToCache(String result, String FILENAME) {
        try {
            File dir = new File(context.getCacheDir(), "app_directory");
            if (!dir.exists()) {
                dir.mkdir();
            }
            File saveFile = new File(dir, FILENAME);
            FileOutputStream fos = new FileOutputStream(saveFile);
            fos.write(result.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "0" when the cache read, the decryption or the JSON parse fails, or when the
     * decrypted text is "null", so the request then carries checkid=0.
     */
    private String getJsonVersion(String pref) {

        try {
            CryptLib _crypt = new CryptLib();

            String result = getDataFromCache(pref);
            String initialResult = result.trim();
            String hdData = _crypt.decryptCipherTextWithRandomIV(initialResult).trim();

            if (!hdData.equalsIgnoreCase("null")) {
                try {
                    JSONObject jobj = new JSONObject(hdData);
                    String version = jobj.getString("jsonv");
                    return version;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "0";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * urlString must be set first. The trimmed body is returned. If connecting or reading fails,
     * the previous body this instance fetched from the same urlString is returned instead, or
     * "null" if there is none.
     */
    String fetchFromUrl() {
        // Clears the fallback when the URL changes, so a failed fetch never returns a body from
        // another endpoint.
        if (!lastUrlString.equals(urlString)) {
            lastResponse = "null";
        }
        try {
            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
        } catch (Exception e) {
            // A failure while building the URL or opening the connection returns the fallback
            // untrimmed.
            return lastResponse;
        }
        // Starts as the fallback and is replaced only after the whole body has been read.
        String result = lastResponse;
        try {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            lastResponse = convertToString(in);
            lastUrlString = urlString;
            result = lastResponse.trim();

        } catch (IOException ex) {
            // falls back to the last response

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Runs on every path after the connection was opened, including read failures.
            urlConnection.disconnect();
        }

        return result;

    }

    /**
     * Adds '\n' after every line, the last one included. A read error returns whatever was read up
     * to that point.
     */
    public String convertToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * execute() blocks the calling thread, and an I/O failure there is thrown to the caller. Once
     * a response exists, any failure while reading or decrypting its body returns "null" instead.
     */
    String postEncrypted(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder().url(url).post(body).build();
        Response response = httpClient.newCall(request).execute();

        try {

            String encryptedResponse = response.body().string();

            logText("encrypted respose : " + encryptedResponse);
            CryptLib _crypt = new CryptLib();
            String decryptedResponse = _crypt.decryptCipherTextWithRandomIV(encryptedResponse);

            logText("decrypted respose : " + decryptedResponse);
            return decryptedResponse;
        } catch (Exception e) {
            e.printStackTrace();
            return "null";
        }
    }

    public String getAnimationsData() {

        String data = "null"; //for decrypted data. if null, return value contains null

        // The version of the cached copy goes into the request, so the server can answer
        // "noupdate" when nothing changed.
        String version = getJsonVersion("animations");
        logText("Animations list version : " + version);

        urlString = "https://api.backend.example/animlist?checkid=" + version;
        String result = fetchFromUrl();

        try {
            CryptLib _crypt = new CryptLib();

            String initialResult = result.trim();
            data = _crypt.decryptCipherTextWithRandomIV(initialResult).trim();
            logText("Animations list JSON : " + data);

            // On "noupdate" the cached encrypted copy is decrypted instead; this second result is
            // not trimmed.
            if (data.equalsIgnoreCase("noupdate")) {
                result = getDataFromCache("animations");
                data = _crypt.decryptCipherTextWithRandomIV(result);
            } else {
                //Save encrypted data
                saveDataToCache(result, "animations");
            }
        } catch (Exception e) {
            // If decryption throws, data keeps its last value, which is "null" when the first
            // decryption failed.
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Same flow as getAnimationsData, using the "feed" cache file and the featured posts endpoint.
     */
    public String getAppData() {

        String data = "null"; //for decrypted data. if null, return value contains null

        String version = getJsonVersion("feed");
        logText("Feed version : " + version);

        urlString = "https://api.backend.example/featuredposts/?checkid=" + version;
        String result = fetchFromUrl();

        try {
            CryptLib _crypt = new CryptLib();

            String initialResult = result.trim();
            data = _crypt.decryptCipherTextWithRandomIV(initialResult).trim();
            logText("Feed JSON : " + data);

            if (data.equalsIgnoreCase("noupdate")) {
                result = getDataFromCache("feed");
                data = _crypt.decryptCipherTextWithRandomIV(result);
            } else {
                //Save encrypted data
                saveDataToCache(result, "feed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Every failure returns the exception's message in place of a reply, which may itself be null;
     * LongOperation turns that into text that then fails JSON parsing.
     */
    public String sendReceiveData(String plaintextJSON) {

        try {
            CryptLib _crypt = new CryptLib();
            String encrypted = _crypt.encryptPlainTextWithRandomIV(plaintextJSON);
            return postEncrypted(apiUrl, encrypted);
        } catch (IOException e) {
            return e.getMessage();
        } catch (NoSuchPaddingException e) {
            return e.getMessage();
        } catch (NoSuchAlgorithmException e) {
            return e.getMessage();
        } catch (Exception e) {
            return e.getMessage();
        }
    }


    /**
     * Reads jsonQuery, saveSentType and prefs from the enclosing instance rather than from its
     * execute() arguments.
     */
    public class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String result = sendReceiveData(jsonQuery);
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            // Prefixing "" turns a null result into the text "null", which then fails JSON parsing
            // and is only printed.
            result = "" + result;
            result = result.trim();
            logText("result: " + result);
            try {
                JSONObject object = new JSONObject(result);
                boolean sentOk = object.getBoolean("success");
                // "sentType" is stored only when the reply has success true and the caller asked
                // to save; commit() writes synchronously on the main thread.
                if (sentOk) {
                    logText("success is true");
                    if (saveSentType) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("sentType", true);
                        editor.commit();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Moves the device between the "free" and "pro" messaging topics by the stored "type" (0 means
     * free), then sends the stored token, type and active flag to the server in the background.
     * When save is true, a successful reply records "sentType" in the preferences.
     */
    public void sendTokenToServer(boolean save) {

        prefs = context.getSharedPreferences("prefs", 0);
        String token = prefs.getString("token", "null");
        int type = prefs.getInt("type", 0);

        if (type == 0) { //free user
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pro");
            FirebaseMessaging.getInstance().subscribeToTopic("free");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("free");
            FirebaseMessaging.getInstance().subscribeToTopic("pro");
        }

        saveSentType = save;
        JSONObject jobj = new JSONObject();

        try {
            jobj.put("qid", "2");
            jobj.put("apptoken", token);
            jobj.put("type", type);
            jobj.put("active", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Kept in a field because LongOperation reads it from there when its background step runs.
        this.jsonQuery = jobj.toString();

        logText("jsonQuery : " + jsonQuery);

        LongOperation mysynctask = new LongOperation();
        mysynctask.execute();
    }


}
