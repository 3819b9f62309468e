package com.lanviza.crashhandler;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanviza.Config;
import com.lanviza.net.RestClient;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;
import com.lanviza.utils.StackTraceUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves crash stack traces to disk and uploads them for a session.
 */
public class CrashReporter {

  /**
   * The endpoint to which we should send previous stacktrace files
   */
  private final RestClient appClient;

  /**
   * This path needs to be writeable, where the stacktraces are written to
   */
  private final String path;

  public CrashReporter(RestClient client, String path) {
    this.appClient = client;
    this.path = path;
  }

  /**
   * Each saved file with a session token is uploaded. A file is removed only after a successful
   * upload.
   */
  public void uploadStackTraces() {
    String[] filenames = read();
    if (filenames == null) {
      return;
    }
    for (final String filename : filenames) {
      try {
        // Debug.
        Log.v(Config.TAG, "Sending " + filename);
        // Create the file structure from the path.
        final File file = new File(this.path, filename);
        // Read the entire crash-stacktrace file structure.
        String output = FileUtils.readEntireFile(file);
        // Debug.
        log("Read this from file: '" + output + "'");
        // Read the entire output as a json object.
        JSONObject json = new JSONObject(output);
        // Verify we have a valid session token.
        if (!json.has("sessionToken")) {
          // Debug.
          log("NO SESSION TOKEN IN " + filename);
        } else {
          log("Sending crash report with sessionToken " + json.getString("sessionToken"));
          // The callback deletes the file only on success. A failed upload keeps it for a later
          // run.
          appClient.addCrashReportForSession(json.getString("data"), json.getString("sessionToken"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String arg0) {
              try {
                // After sending report, remove it from disk.
                CrashReporter.log("Late-crash report sent back successfully, deleting " + file.getAbsolutePath());
                // Delete the stacktrace file.
                file.delete();
              } catch (Exception e) {
              }
            }
          });
        }
      } catch (Exception e) {
        // Debug.
        log("Could not read stack trace data from " + filename, e);
      }
    }

  }

  /**
   * Read saved stack traces from the disk
   */
  private String[] read() {
    // Debug.
    Log.v(Config.TAG, "Absolute path: " + this.path);
    // Make sure that the absolute path is not null.
    if (this.path == null) {
      // A null result means there is nothing to upload. That happens when there is no path, the
      // directory cannot be listed, or no file matches.
      return null;
    }
    try {
      // Create a folder object based on the absolute path under the application.
      File folder = new File(this.path + "/");
      // Fetch all the files under a given folder and given prefix as a list of string.
      String[] traces = folder.list(new PrefixFilenameFilter("lanviza-stacktrace"));
      // Make sure there are stack traces files under the folder.
      if (traces != null && traces.length > 0) {
        // Debug.
        log("Found " + traces.length + " traces");
        return traces;
      } else {
        // Debug.
        log("No previous stack traces found");
      }
    } catch (Exception e) {
      // Debug.
      log("Can't send old exceptions", e);
    }
    return null;

  }

  /**
   * This method is called when we have a stacktrace available for upload
   * - Stores a stacktrace locally
   * - Notifies crash to LanviZa
   *
   * @param token     The session token under which the exception was thrown
   * @param exception The thrown exception that represents the crash
   */
  public void uploadStackTrace(final String token, Throwable exception) {
    try {
      String stackTrace = StackTraceUtils.flattenStackTrace(exception);
      String stackTraceMessage = StackTraceUtils.getStackTraceMessage(stackTrace);

      JSONObject data = new JSONObject();
      // The timestamp is in whole seconds. For example, 12,345 ms becomes 12.
      long ts = System.currentTimeMillis() / 1000;
      data.put("timestamp", ts);
      data.put("message", stackTraceMessage);
      data.put("stackTrace", stackTrace);

      // attempt to write file to disk, just in case
      saveCrashToDisk(token, data);

      // The file is written before sending, so the crash is still on disk if the send never
      // completes. This method does not delete the file afterwards.
      Log.i(Config.TAG, "Sending crash " + data.toString());
      appClient.addCrashReportForSession(data.toString(), token, new AsyncHttpResponseHandler());

    } catch (JSONException jsone) {
      // Only JSON errors are caught here. Other exceptions reach the caller.
      Log.e(Config.TAG, "Ouch! JSON Exception", jsone);
    }

  }

  /**
   * Save the crash data to a file on the system. The file will be sent back to
   * its server endpoint according to the strategy implemented by the consumer
   *
   * @param data JSONObject - the crash data to save
   */
  private void saveCrashToDisk(String token, JSONObject data) throws JSONException {

    // Without a files directory the crash cannot be saved.
    if (this.path == null) {
      // Without a path the crash is only sent, never saved. Saved files are named
      // lanviza-stacktrace.<token>.<millis>, which matches the prefix filter in read().
      return;
    }

    // Create the stacktrace file from the current session.
    File stacktraceFile = new File(this.path + "/" + "lanviza-stacktrace" + "." + token + "." + System.currentTimeMillis());
    // Generate the json-string representation of the stacktrace file.
    JSONObject json = new JSONObject();
    // Save the session token and the stacktrace data.
    json.put("sessionToken", token);
    // The {sessionToken, data} layout is what uploadStackTraces reads back. "data" is stored as a
    // nested object.
    json.put("data", data);
    // Save the stacktrace file as string to the disk.
    FileUtils.writeEntireFileSafely(stacktraceFile, json.toString().getBytes());
    // Debug.
    Log.i(Config.TAG, "Saved stack trace to " + stacktraceFile.getAbsolutePath());
  }

  /**
   * A helper function to print out a debug message with the current LanviZa agent tag.
   *
   * @param msg The debug message to print out.
   */
  private static void log(String msg) {
    Log.v(Config.TAG, msg);
  }

  /**
   * A helper function to print out a debug message with the current LanviZa agent tag and exception.
   *
   * @param msg The debug message to print out.
   * @param t   The exception to be printed.
   */
  private static void log(String msg, Throwable t) {
    Log.e(Config.TAG, msg, t);
  }
}
