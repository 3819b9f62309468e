package com.lanviza.crashhandler;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.Session;
import com.lanviza.SessionAsset;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanviza.net.RestClient;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.StackTraceUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends crash report.
 * Runs in background as a separate thread.
 */
public class PopulatedCrashSenderThread extends Thread {

  private final Thread thread;
  private final Throwable throwable;
  private final String filesDirPath;
  private final SessionAsset sessionAsset;
  private final Session session;
  private final RestClient client;


  /**
   * A constructor for the Crash sender thread class.
   *
   * @param t            The thread in which the crash occurred.
   * @param e            The exception of the crash.
   * @param filesDirPath Path to files directory. Used for saving the crash data to a file.
   * @param sessionAsset Provides the server endpoint when no client is given.
   * @param session      The current session, whose token is sent with the crash.
   */
  public PopulatedCrashSenderThread(Thread t, Throwable e, String filesDirPath, SessionAsset sessionAsset, Session session) {

    this(t, e, filesDirPath, sessionAsset, session, null);

  }

  public PopulatedCrashSenderThread(Thread t, Throwable e, String filesDirPath, SessionAsset sessionAsset, Session session, RestClient client) {
    this.thread = t;
    this.throwable = e;
    this.filesDirPath = filesDirPath;
    this.sessionAsset = sessionAsset;
    this.session = session;
    this.client = client;
  }

  @Override
  public void run() {
    // A non-null session is required. Its token is used for both the saved file and the request,
    // and a null session throws, which is not caught here.
    try {

      // Read the stacktrace of the current exception.
      String stackTrace = StackTraceUtils.flattenStackTrace(throwable);
      // Extract the brief summary of the exception by parsing the stack string.
      String stackTraceMessage = StackTraceUtils.getStackTraceMessage(stackTrace);
      // Generate the json-string representation of the stacktrace file.
      JSONObject data = new JSONObject();
      // Save the timestamp of the crash, the current message and stacktrace.
      long ts = System.currentTimeMillis() / 1000;
      // The timestamp is in whole seconds. For example, 12,345 ms becomes 12.
      data.put("timestamp", ts);
      data.put("message", stackTraceMessage);
      data.put("stackTrace", stackTrace);

      // attempt to write file to disk, just in case
      saveCrashToDisk(this.session.getToken(), data);

      Log.i(Config.TAG, "Sending crash " + data.toString());

      // Set the request params for post request.
      RequestParams p = new RequestParams();
      // This is the same token that names and fills the saved file, so a later re-upload is
      // attributed to the same session.
      p.put("sessionToken", this.session.getToken());
      p.put("data", data.toString());

      // Send the crash; the response is ignored.
      if (this.client == null) {
        // Without a supplied client, the session asset must be non-null to provide the endpoint.
        RestClient client = new RestClient(this.sessionAsset.getServerEndpoint());
        client.addCrashReport(p, nullHttpResponseHandler);
      } else {
        this.client.addCrashReport(p, nullHttpResponseHandler);
      }


    } catch (JSONException jsone) {
      // Only JSON errors are caught. Any other exception ends this thread uncaught.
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
    if (this.filesDirPath == null) {
      // Without a files directory the crash is only sent. The file name takes its token from the
      // session, which run() also passes in as token.
      return;
    }

    // Create the stacktrace file from the current session.
    File stacktraceFile = new File(this.filesDirPath + "/" + "lanviza-stacktrace" + "." + this.session.getToken() + "." + System.currentTimeMillis());
    // Generate the json-string representation of the stacktrace file.
    JSONObject json = new JSONObject();
    // Save the session token and the stacktrace data.
    json.put("sessionToken", token);
    // The {sessionToken, data} layout matches what CrashHandler.sendCrashReportFromFile and
    // CrashReporter.uploadStackTraces read back.
    json.put("data", data);

    // Save the stacktrace file as string to the disk.
    FileUtils.writeEntireFileSafely(stacktraceFile, json.toString().getBytes());
    // Debug.
    Log.i(Config.TAG, "Saved stack trace to " + stacktraceFile.getAbsolutePath());
  }

  /**
   * This handler ignores the response, so a successful send does not delete the saved file. The
   * file can be sent again later from disk.
   */
  private AsyncHttpResponseHandler nullHttpResponseHandler = new AsyncHttpResponseHandler() {
    @Override
    public void onSuccess(String arg0) {
    }
  };
}
