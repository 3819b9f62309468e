package com.lanviza.crashhandler;

import android.util.Log;

import com.lanviza.AppStateProvider;
import com.lanviza.Config;
import com.lanviza.Session;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanviza.net.RestClient;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;

import java.io.File;

import org.json.JSONObject;

/**
 * Handles crashes and exceptions, and sends the data to LanviZa.
 * Registers a global uncaught exception handler.
 */
public class CrashHandler {

  // Make sure we don't handle exceptions twice.
  private static boolean appCrashed = false;

  // The default exception handler that was registered before LanviZa's handler
  private Thread.UncaughtExceptionHandler exceptionHandler = null;
  // The handler saved by a previous install, used when a crash arrives after the first one
  private Thread.UncaughtExceptionHandler defaultExceptionHandler = null;
  // The event queue to flush on a crash
  private final EventQueue eventQueue;
  // The current app state, as reported to LanviZa
  private final AppStateProvider provider;
  // An endpoint for sending the crash may exist, but not always
  private final RestClient appClient;


  public CrashHandler(EventQueue eventQueue, AppStateProvider provider) {
    this(eventQueue, provider, null);
  }

  public CrashHandler(EventQueue eventQueue, AppStateProvider provider, RestClient appClient) {
    this.eventQueue = eventQueue;
    this.provider = provider;
    this.appClient = appClient;
  }

  /**
   * @return Whether or not the app has crashed.
   */
  public static boolean hasAppCrashed() {
    return appCrashed;
  }

  /**
   * Installs LanviZa crash handler to the app.
   */
  public void install() {
    // The identity check keeps a repeated install from saving LanviZa's own handler as the
    // previous one, because onCrash would then call itself. Each effective install moves the
    // earlier saved handler into defaultExceptionHandler.
    if (Thread.getDefaultUncaughtExceptionHandler() != handler) {
      defaultExceptionHandler = exceptionHandler;
      exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
  }

  /**
   * Sends old crash reports if found.
   *
   * @param filesDirPath Directory holding the saved stack trace files.
   */
  public void sendOldCrashes(String filesDirPath) {
    try {
      // Debug.
      Log.v(Config.TAG, "Absolute path: " + filesDirPath);
      // Make sure that the absolute path is not null.
      if (filesDirPath != null) {
        // Create a folder object based on the absolute path under the application.
        File folder = new File(filesDirPath + "/");
        // Fetch all the files under a given folder and given prefix as a list of string.
        String[] traces = folder.list(new PrefixFilenameFilter("lanviza-stacktrace"));
        // Make sure there are stack traces files under the folder.
        if (traces != null && traces.length > 0) {
          // Debug.
          log("Found " + traces.length + " traces");
          // Send each trace.
          for (String trace : traces) {
            // folder.list() returns bare file names, so the directory is prefixed to build a full
            // path.
            sendCrashReportFromFile(filesDirPath + "/" + trace);
          }
        } else {
          // Debug.
          log("No previous stack traces found");
        }
      }
    } catch (Exception e) {
      // Debug.
      log("Can't send old exceptions", e);
    }
  }

  /**
   * Handle the given exception/event.
   * Reports the crash, anonymously if no session has started yet, and then
   * passes it on to the previously registered handler.
   *
   * @param thread    Current thread
   * @param exception The thrown exception that represents the crash
   * @see com.lanviza.crashhandler.CrashHandler#notifyCrash(Thread, Throwable)
   */
  private void onCrash(Thread thread, Throwable exception) {
    // appCrashed is static, so it is shared by every CrashHandler instance. Only the first crash
    // is reported. Later ones, including any thrown while reporting, go straight to the handler
    // saved by an earlier install, or, after a single install, to the previous handler.
    if (appCrashed) {
      (defaultExceptionHandler != null ? defaultExceptionHandler : exceptionHandler).uncaughtException(thread, exception);
      return;
    }
    // The flag is set before reporting starts, so a crash raised by the reporting code is not
    // reported again.
    appCrashed = true;

    // Without a session there is no session token. The anonymous report identifies itself with
    // project, build and tester ids instead.
    Session session = this.provider.session();
    if (session == null) {
      Log.v(Config.TAG, "Uncaught exception before session started");
      notifyAnonymousCrash(thread, exception);
    } else {
      // Notify the crash & stack trace to LanviZa.
      // Thread to handle this event (send crash report back to LanviZa).
      notifyCrash(thread, exception);
    }
    // This runs after reporting has finished, so the handler registered before LanviZa still
    // gets the crash and decides what happens next.
    exceptionHandler.uncaughtException(thread, exception);
  }

  /**
   * Calls populated crash sender thread
   *
   * @param thread    The thread in which the crash occurred
   * @param exception The thrown exception that represents the crash
   */
  private void notifyCrash(Thread thread, Throwable exception) {

    try {
      // Start the crash sender thread
      Thread handlerThread = new PopulatedCrashSenderThread(thread, exception, this.provider.filesDirPath(), this.provider.sessionAsset(), this.provider.session(), this.appClient);
      // Starting and then joining keeps the crashing thread blocked until the report is sent. The
      // event queue is flushed only after that.
      handlerThread.start();
      // Wait until the sender thread finishes.
      handlerThread.join();

      // Flush pending events once the crash sender has finished
      eventQueue.flush();

    } catch (InterruptedException e) {
      // Debug.
      Log.v(Config.TAG, "InterruptException during a crash", e);
    }
  }

  /**
   * Unlike notifyCrash, this catches every Throwable, so a failure while reporting still lets
   * onCrash reach the previous handler.
   */
  private void notifyAnonymousCrash(Thread thread, Throwable exception) {

    try {
      // Thread to handle this event (send crash report back to LanviZa).
      Thread t = new AnonymousCrashSenderThread(thread, exception, this.provider.sessionAsset(), this.provider.deviceData(), this.appClient);

      // Start the thread and wait for it to join.
      t.start();
      // This blocks the crashing thread until the anonymous POST completes or fails.
      t.join();

    } catch (Throwable t) {
      // Debug.
      Log.v(Config.TAG, "Exception within a crash, how unfortunate", t);
    }
  }

  /**
   * Sends the file which contains the crash stack trace, to its server endpoint
   *
   * @param filename Path of the saved stack trace file
   */
  private void sendCrashReportFromFile(String filename) {
    try {
      // Debug.
      Log.v(Config.TAG, "Sending " + filename);
      // Create the file structure from the path.
      final File file = new File(filename);
      // Read the entire crash-stacktrace file structure.
      String output = FileUtils.readEntireFile(file);
      // Debug.
      log("Read this from file: '" + output + "'");
      // Read the entire output as a json object.
      JSONObject json = new JSONObject(output);
      // Verify we have a valid session token.
      if (!json.has("sessionToken")) {
        // Debug.
        log("NO SESSION TOKEN!");
        // A file without a session token is skipped and left on disk.
        return;
      }
      // Debug.
      log("Sending crash report with sessionToken " + json.getString("sessionToken"));
      // Set the request params for post request.
      RequestParams p = new RequestParams();
      p.put("sessionToken", json.getString("sessionToken"));
      // A missing "data" entry throws and is caught below. The file stays on disk for the next
      // call.
      p.put("data", json.getString("data"));
      // Response handler that removes the stack trace file once the report was sent.
      AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
        // The file is deleted only when the upload succeeds. A failed upload leaves it to be sent
        // again by a later sendOldCrashes call.
        @Override
        public void onSuccess(String arg0) {
          // After sending report, remove it from disk.
          try {
            // Debug.
            CrashHandler.log("Late-crash report sent back successfully, deleting " + file.getAbsolutePath());
            // Delete the stacktrace file.
            file.delete();
          } catch (Exception e) {
          }
        }
      };
      // Create a LanviZa client only if no client was supplied to this crash handler
      if (this.appClient == null) {
        // This requires the provider to return a session asset. Otherwise the resulting exception
        // is caught below and the file is kept.
        RestClient client = new RestClient(this.provider.sessionAsset().getServerEndpoint());
        client.addCrashReport(p, handler);
      } else {
        this.appClient.addCrashReport(p, handler);
      }

    } catch (Exception e) {
      // Debug.
      log("Could not read stack trace data from " + filename, e);
    }
  }

  /**
   * The global handler which is assigned to the application.
   * Handles uncaught exceptions and sends them back to LanviZa.
   */
  private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
    // install() compares against this exact instance, so it must stay one final object per
    // CrashHandler.
    public void uncaughtException(Thread thread, Throwable exception) {
      // Start handle the crash process.
      onCrash(thread, exception);
    }
  };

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
