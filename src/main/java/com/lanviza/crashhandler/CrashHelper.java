package com.lanviza.crashhandler;

/**
 * Handles crashes and exceptions, sends the data to a delegate which provides the required context
 * from current session.
 */
public class CrashHelper {

  // Make sure we don't handle exceptions twice.
  private static boolean appCrashed = false;

  // The default exception handler that was registered before LanviZa's handler
  private static Thread.UncaughtExceptionHandler exceptionHandler = null;

  // The handler saved by a previous install, used when a crash arrives after the first one
  private static Thread.UncaughtExceptionHandler defaultExceptionHandler = null;

  // Notified when the app crashes
  private static CrashDelegate delegate;

  /**
   * @return Whether or not the app has crashed.
   */
  public static boolean hasAppCrashed() {
    return appCrashed;
  }

  /**
   * Installs LanviZa crash handler to the app.
   */
  public static void install(CrashDelegate cd) {

    // The delegate is replaced on every call, even when the handler is already installed.
    CrashHelper.delegate = cd;

    // Without this check, a second install would save EXCEPTION_HANDLER as the previous handler,
    // and onCrash would call itself.
    if (Thread.getDefaultUncaughtExceptionHandler() != EXCEPTION_HANDLER) {
      defaultExceptionHandler = exceptionHandler;
      exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(EXCEPTION_HANDLER);
    }
  }

  /**
   * Handle the given exception/event. Only the first crash is reported to the delegate;
   * afterwards the exception is passed on to the previously registered handler.
   *
   * @param thread    Current thread
   * @param exception The thrown exception that represents the crash
   * @see com.lanviza.crashhandler.CrashHandler#notifyCrash(Thread, Throwable)
   */
  private static void onCrash(Thread thread, Throwable exception) {
    // All state is static, so only the first crash in the process reaches the delegate. Later
    // crashes go to the handler saved by an earlier install, or, after a single install, to the
    // previous handler.
    if (appCrashed) {
      (defaultExceptionHandler != null ? defaultExceptionHandler : exceptionHandler).uncaughtException(thread, exception);
      return;
    }
    appCrashed = true;

    // Notify the delegate
    if (CrashHelper.delegate != null) {
      // The delegate runs synchronously on the crashing thread, before the previous handler.
      CrashHelper.delegate.didCrash(thread, exception);
    }

    // Execute the original handler
    exceptionHandler.uncaughtException(thread, exception);
  }

  /**
   * The global handler which is assigned to the application.
   * Handles uncaught exceptions and passes them to the delegate.
   */
  private final static Thread.UncaughtExceptionHandler EXCEPTION_HANDLER = new Thread.UncaughtExceptionHandler() {
    public void uncaughtException(Thread thread, Throwable exception) {
      // Start handle the crash process.
      onCrash(thread, exception);
    }
  };

}
