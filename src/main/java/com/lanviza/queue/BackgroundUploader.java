/*
 * Uploads event files saved in the app's files directory to a server, oldest first and one at a
 * time, on a low-priority background thread. The constructor queues every file whose name starts
 * with the events prefix, and start() schedules uploadNextFile. That runnable takes the head of
 * the queue and branches on the token in the file name. An anonymous token starts a server session
 * and renames matching files to the returned session token. A named token with no known endpoint
 * resumes its session to learn one, then the file is posted and, on success, deleted before the
 * next run is scheduled.
 */
package com.lanviza.queue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.AppStateProvider;
import com.lanviza.Config;
import com.lanviza.SessionAsset;
import com.lanviza.Strings;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanviza.net.NetworkStatus;
import com.lanviza.net.RestClient;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundUploader {

    /**
     * Used both to select files on disk and to build the token delimiter and the renamed file
     * names.
     */
    private static final String EVENTS_FILENAME_PREFIX = "lanviza-events";
    private AppStateProvider provider;
    private File persistentPath;
    /**
     * Pending files, oldest first. The head is removed when a file is taken for sending, and
     * callbacks push files back at index 0 so they go out before anything queued later.
     */
    private Vector<File> filesToUpload = new Vector<File>();
    private long totalBytesToUpload = 0;
    private long totalBytesUploaded = 0;
    /**
     * Guards the compound queue edits that take, re-insert, rename or delete entries.
     */
    private final Object lock = new Object();
    private JSONObject deviceData;
    /**
     * Set by any failed or unparsable session start or resume reply; nothing shown clears it.
     */
    private boolean error = false;
    /**
     * Maps a session token to the event endpoint learned from a resume reply, so later files with
     * that token skip the resume request.
     */
    private HashMap<String, String> tokenToEndpoint = new HashMap<String, String>();
    /**
     * Bound to the uploader thread's looper and null when getFilesDir() returned null, so start()
     * requires a files directory.
     */
    private Handler handler;

    public BackgroundUploader(Context context, JSONObject deviceData, AppStateProvider provider) {
        this.deviceData = deviceData;
        this.provider = provider;

        this.persistentPath = context.getFilesDir();

        Log.d(Config.TAG, "BackgroundUploader: persistentPath="+persistentPath);

        if ( persistentPath != null ){
            refreshFileList();

            // A single looper thread runs every uploadNextFile, so two runs never overlap.
            HandlerThread handlerThread = new HandlerThread("lanviza-background-uploader", Thread.MIN_PRIORITY);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    public int getFilesCount() {
        return filesToUpload.size();
    }

    public long getTotalBytesUploaded() {
        return totalBytesUploaded;
    }


    public long getTotalBytesToUpload() {
        return totalBytesToUpload;
    }


    public void start() {
        // The first run waits 2000 ms; later runs are posted only from the success callbacks.
        handler.postDelayed(uploadNextFile, 2000);
    }

    private Comparator<File> compareByLastModified = new Comparator<File>() {
        public int compare(File file1, File file2) {
            return Long.compare(file1.lastModified(), file2.lastModified());
        }
    };

    /**
     * Sorts in place, ascending by lastModified. If sorting throws, the files are logged and the
     * array comes back in whatever order it then holds.
     */
    private File[] sortByModificationTime(File[] files) {
        try {
            Arrays.sort(files, compareByLastModified);
        } catch (Exception e) {
            Log.e(Config.TAG, "Exception while sorting these files:");
            for (File file : files) {
                Log.e(Config.TAG, "     " + file.getAbsolutePath() + " @ " + file.lastModified());
            }
        }
        return files;
    }

    /**
     * Rebuilds the queue and resets both byte counters. For example, waiting files of 100 and 250
     * bytes give totalBytesToUpload 350 and totalBytesUploaded 0.
     */
    private void refreshFileList() {
        File[] files = persistentPath.listFiles(new PrefixFilenameFilter(EVENTS_FILENAME_PREFIX));

        // sort by modification time, first files are oldest ones
        files = sortByModificationTime(files);
        filesToUpload = new Vector<File>();

        long totalBytes = 0;

        for (File f : files) {
            Log.d(Config.TAG, "Found file: " + f + ": " + f.length() + " bytes");
            totalBytes += f.length();
            filesToUpload.add(f);
        }

        Log.v(Config.TAG, "Total of " + totalBytes + " bytes are waiting to be sent");

        totalBytesUploaded = 0;
        totalBytesToUpload = totalBytes;
    }

    /**
     * A file leaves the queue as soon as it is taken for sending, so this can be true while the
     * last request is still in flight.
     */
    public boolean isDone() {
        return filesToUpload.size() == 0;
    }

    public boolean isError() {
        return error;
    }

    private String getTokenFromFilename(File file) {
        // The token is the text between "/lanviza-events." and the next dot. For example,
        // ".../lanviza-events.abc.3" gives "abc". With no match, or no dot after the token, this
        // returns null.
        String delim = "/" + EVENTS_FILENAME_PREFIX + ".";
        String filename = file.getAbsolutePath();
        // lastIndexOf matches the delimiter in the final path segment rather than in any parent
        // directory name.
        int pos = filename.lastIndexOf(delim);
        if (pos >= 0) {
            pos += delim.length();
            int pos2 = filename.indexOf('.', pos);
            // indexOf returns -1 when no dot follows the token, which makes this check fail and
            // the method return null.
            if (pos2 > 0) {
                return filename.substring(pos, pos2);
            }
        }

        Log.e(Config.TAG, "Could not parse token from " + filename);
        return null;
    }

    /**
     * Handles the add-events reply for one file.
     */
    private class PersistentFileHandler extends AsyncHttpResponseHandler {

        private File file;

        public PersistentFileHandler(File file) {
            this.file = file;
        }

        @Override
        public void onSuccess(String s) {
            Log.d(Config.TAG, "Success sending events to server, continuing to next file in queue");
            super.onSuccess(s);
            // The bytes are counted before delete(), since a deleted file reports a length of 0.
            totalBytesUploaded += file.length();
            file.delete();
            // Continues the chain on the uploader thread after 1 ms.
            handler.postDelayed(uploadNextFile, 1);
        }

        @Override
        public void onFailure(Throwable throwable, String s) {
            // Nothing is scheduled here, so uploading stops after a failed send; the file stays on
            // disk but is no longer in the queue.
            super.onFailure(throwable, s);
            Log.e(Config.TAG, "Could not send " + file.getAbsolutePath() + " to server endpoint");
            //  we might want to re-try this later
        }
    }


    /**
     * Handles the start-session reply for one anonymous token.
     */
    private class StartSessionHandler extends AsyncHttpResponseHandler {

        private String anonymousToken;

        public StartSessionHandler(String anonymousToken) {
            this.anonymousToken = anonymousToken;
        }

        @Override
        public void onSuccess(String s) {
            super.onSuccess(s);
            Log.v(Config.TAG, "Background uploader start session received: " + s);

            try {
                // server responds with: {"status": "ok", "sessionToken": "..."}
                JSONObject jo = new JSONObject(s);
                // getString throws JSONException when the key is absent, which is caught below and
                // sets error.
                String status = jo.getString("status");
                if ( status != null && status.equals("ok")) {
                    String sessionToken = jo.getString("sessionToken");
                    // The taken file was already put back at index 0, so after the rename the head
                    // carries the session token. The next run then takes the named path, resumes
                    // the session and finally sends the file.
                    renameFilesToUpload(sessionToken);
                    handler.post(uploadNextFile);
                } else if (status != null && status.equals("fail")) {
                    Log.i(Config.TAG, "Background uploader will not start a session");
                    int code = jo.getInt("code");
                    // Only an expired reason discards the anonymous files; any "fail" reply still
                    // sets error and ends the chain.
                    if(code==RestClient.REASON_EXPIRED)
                        deleteAllAnonymousFiles();
                    error = true;
                } else {
                    Log.e(Config.TAG, "Background uploader could not connect to server to start a session");
                    error = true;
                }

            } catch (JSONException jsone) {
                Log.e(Config.TAG, "Background uploader could not parse json" + jsone);
                error = true;
            }
        }

        @Override
        public void onFailure(Throwable throwable, String s) {
            super.onFailure(throwable, s);
            Log.e(Config.TAG, "Could not start session: " + s, throwable);
            error = true;
        }

        /**
         * Deletes from disk and from the queue every queued file whose name contains "anonymous",
         * not only those of this token, and subtracts their size from totalBytesToUpload.
         * Iterator.remove keeps the iteration valid while entries are dropped.
         */
        private void deleteAllAnonymousFiles() {
            int totalBytesDeleted = 0;
            int filesDeleted = 0;
            synchronized (lock) {
                Iterator<File> i = filesToUpload.iterator();
                while (i.hasNext()) {
                    File file = i.next();
                    if (file.getName().contains("anonymous")) {
                        totalBytesDeleted+=file.length();
                        filesDeleted++;
                        file.delete();
                        i.remove();
                    }
                }
            }
            Log.d(Config.TAG, filesDeleted+" files was deleted (total size : "+totalBytesDeleted+")");
            totalBytesToUpload -= totalBytesDeleted;
        }

        private void renameFilesToUpload(String sessionToken) {
            Log.v(Config.TAG, "Associating anonymous token " + anonymousToken + " with server token " + sessionToken);

            synchronized (lock) {
                // The trailing dot keeps token "anonymous-1" from matching "anonymous-10" files.
                String searchString = EVENTS_FILENAME_PREFIX + "." + anonymousToken + ".";
                for (int i = 0; i < filesToUpload.size(); i++) {
                    File f = filesToUpload.elementAt(i);
                    if (f.getName().startsWith(searchString)) {
                        // This keeps the part after the old token and swaps only the token. For
                        // example, "lanviza-events.anonymous-1000.2" becomes
                        // "lanviza-events.S.2" for session token S.
                        String renameTo = f.getParent() + "/" + EVENTS_FILENAME_PREFIX + "." + sessionToken + "." + f.getName().substring(searchString.length());
                        Log.v(Config.TAG, "Found matching event file, renaming to " + renameTo);
                        f.renameTo(new File(renameTo));
                        // A File holds a fixed path, so the entry is replaced at the same index;
                        // this keeps both the order and the loop index valid.
                        filesToUpload.remove(i);
                        filesToUpload.add(i, new File(renameTo));
                    }
                }
            }
        }
    }


    private void sendPersistentFileAnonymous(File file) {

        // this function is called on a file that was recorded while someone used the app without having internet connection
        // we try to start a session with a file currently in queue for the upload as the first file

        String token = getTokenFromFilename(file);

        // parse the start time
        String start = token.substring("anonymous-".length());

        Log.v(Config.TAG, "Found an anonymous disk event file to be uploaded: " + token + ", with start time " + start);

        // The end time is the lastModified of the newest queued file with this token, and start is
        // subtracted from it directly, so both must use the same units. For example, start 1000
        // and an end of 61000 give 60000.
        long duration = getSessionDurationByToken(Long.valueOf(start), file, token);

        //instead we pass this file as anonymous because it is from an offline session
        SessionAsset sessionAsset = provider.sessionAsset();
        // Joins tester, project and build ids and the secret with dashes to form the session key.
        String key = "" + sessionAsset.getTesterId() + "-" + sessionAsset.getProjectId() + "-" + sessionAsset.getBuildId() + "-" + sessionAsset.getSecret();

        RequestParams requestParams = new RequestParams();
        requestParams.put(Strings.TOKEN, key);
        requestParams.put(Strings.START_TIME, start);
        requestParams.put("duration", String.valueOf(duration));
        requestParams.put(Strings.DEVICE_DATA, deviceData.toString());
        requestParams.put(Strings.VERSION, String.valueOf(RestClient.API_VERSION));
        requestParams.put("isOffline", "1");
        requestParams.put("wifi", NetworkStatus.hasWifi() ? "on" : "off");
        requestParams.put(Strings.AGENT_VERSION, Config.BUILD);

        // The rename done by StartSessionHandler relies on this entry being in the queue.
        synchronized (lock) {
            // add the file in the beginning of the queue right away
            // to avoid out or order events and mixing the files from a new session
            filesToUpload.add(0, file);
        }

        // now send the session start request with this file as parameter, so that this is the first file of this session
        RestClient restClient = new RestClient(sessionAsset.getServerEndpoint());
        restClient.startSession(requestParams, new StartSessionHandler(token));
    }

    /**
     * The file being sent has already left the queue, so it is the fallback when no other queued
     * file shares its token. A lastModified of 0 gives duration 0.
     */
    private long getSessionDurationByToken(long start, File file, String token) {
        long duration = 0;
        File lastFile = findLastFileOfSession(token);
        if ( lastFile == null ){
            lastFile = file;
        }
        long end = lastFile.lastModified();
        if (end > 0) {
            duration = end - start;
        }
        return duration;
    }

    private File findLastFileOfSession(String token) {
        // Walks from the tail because the queue is oldest first, so the first match is the newest
        // file of the session.
        for ( int i = filesToUpload.size()-1; i >= 0; i-- ){
            if ( getTokenFromFilename(filesToUpload.get(i)).equals(token)){
                return filesToUpload.get(i);
            }
        }

        // not found
        return null;
    }

    /**
     * Handles the resume-session reply that supplies the endpoint for a named token.
     */
    private class OnSessionResumedHandler extends AsyncHttpResponseHandler {

        private File file;
        private String token;

        public OnSessionResumedHandler(String token, File file) {
            this.file = file;
            this.token = token;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);

            Log.e(Config.TAG, "Resumed session with token " + token + " => " + response);

            try {
                JSONObject jsonObject = new JSONObject(response);
                // server responds with: {"endpointAddress": "..."}
                String endpointAddress = jsonObject.getString("endpointAddress");

                // Caching the endpoint makes the retry of this file go straight to addEvents.
                tokenToEndpoint.put(token, endpointAddress);

                synchronized (lock) {
                    // Re-queued at the front so it goes out before the other files.
                    filesToUpload.add(0, file);
                }

                // now send an event to the next session for this file
                handler.post(uploadNextFile);
            } catch (Exception e) {
                Log.e(Config.TAG, "Failed to process json response", e);
                error = true;
            }
        }

        @Override
        public void onFailure(Throwable error, String errorDescription) {
            super.onFailure(error, errorDescription);
            Log.e(Config.TAG, "Failed to start session " + errorDescription);
            // Qualified because the parameter named error hides the field.
            BackgroundUploader.this.error = true;
            //  we might want to re-try this later
        }
    }

    private void sendPersistentFileNamed(File file) throws IOException {
        String token = getTokenFromFilename(file);
        if (tokenToEndpoint.containsKey(token)) {
            String endpoint = tokenToEndpoint.get(token);
            // The whole file is read into memory and sent as the events payload.
            String json = FileUtils.readEntireFile(file);

            Log.v(Config.TAG, "Sending persistent file to endpoint " + endpoint);

            RestClient restClient = new RestClient(endpoint);
            restClient.addEvents(Config.BUILD, token, json, new PersistentFileHandler(file));
        } else {
            // resume the session so that we get a new endpoint
            // never seen this token before, we need to resume the session

            Log.d(Config.TAG, "Resuming session for token " + token);

            RequestParams requestParams = new RequestParams();
            requestParams.put("sessionToken", token);

            SessionAsset sessionAssetStored = provider.sessionAsset();
            RestClient restClient = new RestClient(sessionAssetStored.getServerEndpoint());
            restClient.resumeSession(requestParams, new OnSessionResumedHandler(token, file));
        }
    }

    private void sendPersistentFile(File file) {
        // read file, send it, destroy it
        try {
            String token = getTokenFromFilename(file);
            // Files whose token starts with "anonymous-" were recorded without a session and need
            // one started first.
            if (token.startsWith("anonymous-")) {
                sendPersistentFileAnonymous(file);
            } else {
                sendPersistentFileNamed(file);
            }
        } catch (Throwable e) {
            Log.e(Config.TAG, "Exception while reading " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Takes the head under the lock and sends outside it; network callbacks decide whether another
     * run follows.
     */
    private Runnable uploadNextFile = new Runnable() {
        @Override
        public void run() {
            File file = null;

            synchronized (lock) {
                if (filesToUpload.size() > 0) {
                    file = filesToUpload.remove(0);
                }
            }

            if (file != null) {
                Log.v(Config.TAG, "Uploading file " + file.getAbsolutePath());
                sendPersistentFile(file);
            }
        }
    };
}
