/*
 * Records an app session for a remote service by feeding log lines, sensor samples, battery
 * broadcasts, touches, network-state changes and JPEG screenshots into an EventQueue that uploads
 * them. The constructor builds the system managers, the base RestClient and a screenshot
 * HandlerThread, and uploads any stored stack traces. onBegin posts device data; when the server
 * answers "ok", onSessionStarted parses options, points the queue at the returned endpoint and
 * calls installHooks, which starts the log reader, sensors and Timer tasks. A screenshot travels
 * from a Timer tick, to a capture on the UI thread, to the handler thread, to an async upload, and
 * the screenshotLocked flag keeps only one in flight. Uncaught throwables come back through
 * didCrash, which reports them with or without a session.
 */
package com.lanviza;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.capture.AdView;
import com.lanviza.capture.ScreenCaptureListener;
import com.lanviza.config.Options;
import com.lanviza.config.OptionsParser;
import com.lanviza.crashhandler.CrashDelegate;
import com.lanviza.crashhandler.CrashHelper;
import com.lanviza.crashhandler.CrashReporter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanviza.logs.LogFileReader;
import com.lanviza.logs.LogListener;
import com.lanviza.logs.LogReader;
import com.lanviza.logs.LogcatReader;
import com.lanviza.net.NetworkStatus;
import com.lanviza.net.RestClient;
import com.lanviza.queue.EventQueue;
import com.lanviza.sensors.AnrSensor;
import com.lanviza.sensors.CpuPerformanceSensor;
import com.lanviza.sensors.DiskInfoSensor;
import com.lanviza.sensors.ForegroundProcessSensor;
import com.lanviza.sensors.GpsLocationSensor;
import com.lanviza.sensors.MemoryUsageSensor;
import com.lanviza.sensors.NetworkThroughputSensor;
import com.lanviza.sensors.PhoneStateSensor;
import com.lanviza.sensors.SensorsCollectorTask;
import com.lanviza.sensors.TelephonyOperatorSensor;
import com.lanviza.sensors.WifiSensor;
import com.lanviza.utils.AccountsUtils;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.HashedBitmap;
import com.lanviza.utils.StackTraceUtils;
import com.lanviza.utils.TouchHelper;
import com.lanviza.utils.ViewUtils;
import com.lanviza.utils.WindowManagerHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CrashDelegate so CrashHelper can hand uncaught throwables to didCrash. Its mutable
 * fields are read and written from the Timer thread, the UI thread, the screenshot handler thread
 * and HTTP callbacks.
 */
class LanviZaImpl implements CrashDelegate {
    /**
     * The first three tags are matched against incoming log lines and change state instead of
     * becoming log events.
     */
    private static final String TAG_LANVIZA_SECURE_VIEWID = "lanviza-secure-viewid";
    private static final String TAG_LANVIZA_CHECKPOINT = "lanviza-checkpoint";
    private static final String TAG_LANVIZA_CORRELATION_ID = "lanviza-correlation-id";
    /**
     * Log lines with these four tags are dropped by the listener and never queued.
     */
    private static final String TAG_LIBC = "libc";
    private static final String TAG_DALVIKVM = "dalvikvm";
    private static final String TAG_MEMMALLOC = "memmalloc";
    private static final String TAG_NATIVE_CRYPTO = "NativeCrypto";
    /**
     * Keys of the map carried by each log Event.
     */
    private static final String TAG = "tag";
    private static final String LEVEL = "level";
    private static final String TEXT = "text";

    /**
     * Sent as the "type" parameter of every screenshot upload.
     */
    private static final int IMAGE_TYPE_SCREENSHOT = 0;
    private static final int IMAGE_TYPE_FRONT_CAMERA = 1;

    private static final String LANVIZA_BASE_URL = "https://api.sdk-host.example/services/";
    /**
     * Read once when the class loads. The system property lanviza.serverEndpoint overrides the
     * base URL used by appClient for session start, feedback and crash reports, while later events
     * go to the endpoint the server returns.
     */
    private static String serverEndpoint = System.getProperty("lanviza.serverEndpoint", LANVIZA_BASE_URL);

    /**
     * This set is static, so hidden ids apply to every instance. It is filled by hideView and by
     * log lines carrying the secure-viewid tag, while the UI thread iterates it during a capture.
     */
    private static final Set<Integer> secureViewIds = new CopyOnWriteArraySet<Integer>();

    /**
     * Adds the view's id, so every view sharing that id ends up in the secure id set passed to
     * ScreenCapture.takeScreenshot.
     */
    static void hideView(View v) {
        secureViewIds.add(v.getId());
    }

    /**
     * Weak keys let WebViews be garbage-collected; analyzeScreenshotAds looks up the URL of an
     * ad's WebView here.
     */
    private final WeakHashMap<WebView, String> adWebViewToUrl = new WeakHashMap<WebView, String>(2);

    private final Context context;
    private final String apiKey;
    /**
     * Wall-clock millis at construction, used as the session start time, as the base for feedback
     * timestamps, in the length-cap check and as the timestamp of anonymous crash reports.
     */
    private final long startTime;

    private final AccountManager accountManager;
    private final PackageManager packageManager;
    private final ActivityManager activityManager;
    private final TelephonyManager telephonyManager;
    private final SensorManager sensorManager;
    /**
     * Posts newScreenshotHandler to the lanviza-screenshot-handler thread, so hashing, JPEG
     * encoding and upload start happen off the UI thread.
     */
    private final Handler screenshotHandler;

    /**
     * Uses appClient until onSessionStarted switches it to restClient for the session's own
     * endpoint.
     */
    private final EventQueue eventQueue;
    private final CrashReporter crashReporter;

    /**
     * Hand-off from the capture callback to newScreenshotHandler; set to null when a cycle ends.
     */
    private Bitmap newScreenshot = null;
    private List<AdView> newAdViews = null;
    /**
     * Params, JPEG bytes and response handler of the last upload, kept so a failed upload can be
     * sent again once; cleared by onScreenshotUploadComplete.
     */
    private ScreenshotPostHolder screenshotPostHolder;

    /**
     * Bound to serverEndpoint; serves session start, feedback, anonymous crash reports and the
     * CrashReporter.
     */
    private final RestClient appClient;
    /**
     * Null until onSessionStarted; carries screenshots and user data to the endpoint the server
     * returned.
     */
    private RestClient restClient;
    private Session session;
    private SessionAsset sessionAsset;
    private LogReader logReader;
    private Options options;
    /**
     * Holds the first id ever passed in; later ids never replace it.
     */
    private String correlationId;
    /**
     * Null unless the session-start response had a sessionUrl.
     */
    private String savedSessionUrl;

    private final GpsLocationSensor gpsLocationSensor;
    private final SensorsCollectorTask sensorsCollectorTask;
    private final NetworkThroughputSensor networkThroughputSensor;
    private final SessionLengthCapTask sessionLengthCapTask;
    private final ScreenCapture screenCapture;
    private final UpdateScreenShotTask screenShotTask;

    /**
     * Makes the correlation id go out at most once per instance.
     */
    private boolean correlationIdSent = false;
    /**
     * Starts true, so the first upload failure emits an unavailable event and the first success
     * after it emits an available event.
     */
    private boolean isNetworkAvailable = true;

    /**
     * True while a capture or upload is in progress; see the comment in UpdateScreenShotTask for
     * every path that clears it.
     */
    private boolean screenshotLocked = false;
    /**
     * Set by a failed upload, so the next interval resends screenshotPostHolder instead of
     * capturing.
     */
    private boolean isPreviousScreenshotFailed = false;

    /**
     * Starting at 0 makes the first interval check pass at once.
     */
    private long lastScreenshotTime = 0;
    /**
     * Checked beside screenshotLocked; while it is true no capture starts.
     */
    private boolean glScreenShotLock = false;
    private boolean sessionPaused = false;

    /**
     * Increased before each new upload, so the first screenshot sent is number 1; a resend keeps
     * the number it had.
     */
    private int screenshotSeq = 0;

    /**
     * GL frame size and pixels read by onGLSurfaceViewDraw, which draws nothing unless both sizes
     * are above 0 and the buffer exists.
     */
    private int glSurfaceWidth = 0;
    private int glSurfaceHeight = 0;
    private IntBuffer intBuffer = null;
    private int pixelsBuffer[] = null;

    /**
     * Hash of the last frame that passed the change check, used to drop repeated frames.
     */
    private HashedBitmap lastScreenShotHash = null;

    /**
     * Returns live field values through getters, so AnrSensor sees the current session and
     * sessionAsset, both null before the session starts.
     */
    private final AppStateProvider stateProvider = new AppStateProvider() {
        public boolean hasAppCrashed() {
            return CrashHelper.hasAppCrashed();
        }
        public SessionAsset sessionAsset() {
            return sessionAsset;
        }
        public Session session() {
            return session;
        }
        public String filesDirPath() {
            File filesDir = context.getFilesDir();
            return filesDir == null ? null : filesDir.getAbsolutePath();
        }
        public JSONObject deviceData() {
            return getDeviceData();
        }
    };

    /**
     * Called by the active LogReader for each log line.
     */
    private final LogListener listener = new LogListener() {
        public void onNewLog(String level, String tag, String text) {
            try {
                if (TAG_LANVIZA_SECURE_VIEWID.equals(tag)) {
                    // Integer.valueOf throws NumberFormatException on non-numeric text; the catch
                    // below then drops the line.
                    Integer id = Integer.valueOf(text);
                    secureViewIds.add(id);
                } else if (TAG_LANVIZA_CORRELATION_ID.equals(tag)) {
                    onSetCorrelationId(text);
                } else if (!tag.equals(TAG_DALVIKVM)
                        && !tag.equals(TAG_LIBC)
                        && !tag.equals(TAG_MEMMALLOC)
                        && !tag.equals(TAG_NATIVE_CRYPTO)) {

                    // Each forwarded line becomes a log Event with level, tag and text.
                    Map<String, Object> data = new HashMap<String, Object>(4);
                    data.put(LanviZaImpl.LEVEL, level);
                    data.put(LanviZaImpl.TAG, tag);
                    data.put(LanviZaImpl.TEXT, text);

                    Event e = new Event(Event.EVENT_TYPE_LOG, data);
                    eventQueue.add(e);
                }

            } catch (Exception e) {
                // ignore
            } catch (OutOfMemoryError e) {
                // ignore
            }
        }

        // Called when the active reader fails. A LogFileReader is replaced by a LogcatReader that
        // reports to this same listener and is stored in logReader, so pause and resume reach it;
        // any other reader failing queues a log-file-missing meta event and flushes.
        public void onLogFailure() {
            if (logReader instanceof LogFileReader) {
                log("LogFileReader fail, start LogcatReader");
                logReader = new LogcatReader(this);
                logReader.start();
            } else {
                eventQueue.add(createMetaEvent(Event.META_TYPE_LOG_FILE_MISSING));
                eventQueue.flush();
            }
        }
    };

    private ScreenCaptureListener screenCaptureListener = new ScreenCaptureListener() {
        // Paint and identity Matrix are reused for every GL draw; the identity matrix draws the
        // frame at the canvas origin, unscaled.
        private Paint paint = new Paint();
        private Matrix matrix = new Matrix();

        // Stores the frame and ad list in fields, then posts the handler so the frame is processed
        // on the screenshot thread.
        public void onNewScreenshot(Bitmap screenShot, List<AdView> ads) {
            newScreenshot = screenShot;
            newAdViews = ads;
            screenshotHandler.post(newScreenshotHandler);
        }

        public void onNewScreenshot(Bitmap screenShot) {
            onNewScreenshot(screenShot, null);
        }

        public void onGLSurfaceViewDraw(Canvas dest, GLSurfaceView glSurfaceView) {
            if (glSurfaceWidth > 0 && glSurfaceHeight > 0 && pixelsBuffer != null) {
                try {
                    Bitmap bitmap = Bitmap.createBitmap(glSurfaceWidth, glSurfaceHeight,
                            Bitmap.Config.ARGB_8888);

                    // Offset at the last row and a negative stride write the rows bottom-up,
                    // flipping the buffer vertically. Example with width 4 and height 3: offset 8
                    // and stride -4, so bitmap row 0 takes pixels 8..11, row 1 takes 4..7 and row
                    // 2 takes 0..3.
                    bitmap.setPixels(pixelsBuffer, glSurfaceWidth * (glSurfaceHeight - 1), -glSurfaceWidth,
                            0, 0, glSurfaceWidth, glSurfaceHeight);
                    dest.drawBitmap(bitmap, matrix, paint);
                } catch (Exception e) {
                    // ignore
                } catch (OutOfMemoryError e) {
                    // ignore
                }
            }
        }

        public SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder holder) {
            // Format and size are not used by onSurfaceHolderChanged, so -1 is passed for each.
            return onSurfaceHolderChanged(holder, -1, -1, -1);
        }

    };

    /**
     * Runs on the screenshot handler thread; the JPEG stream is reused between frames.
     */
    private Runnable newScreenshotHandler = new Runnable() {
        private ByteArrayOutputStream jpegByteArrayOutputStream = new ByteArrayOutputStream();

        public void run() {
            // Nothing to process: the lock is released so the next tick can capture.
            if (newScreenshot == null) {
                screenshotLocked = false;
                return;
            }


            if (lastScreenShotHash != null) {
                // When differsFrom returns false, the frame is dropped without upload and the
                // interval timer restarts. lastScreenShotHash is replaced only below, so later
                // frames are compared with the last frame that got past this check.
                if (!lastScreenShotHash.differsFrom(newScreenshot)) {
                    newScreenshot = null;
                    screenshotLocked = false;
                    lastScreenshotTime = System.currentTimeMillis();
                    return;
                }
            }

            // The new frame becomes the reference for the next comparison before it is uploaded.
            lastScreenShotHash = new HashedBitmap(newScreenshot);

            // Decor views are read again here to name the frame, so the activity named is
            // whichever is current now.
            View[] decorViews = WindowManagerHelper.getWindowDecorViews();

            Activity activity = findActivity(decorViews);

            if (activity != null) {
                sendScreenshot(activity.getClass().getName(), newScreenshot);
            } else {
                // No activity to name the frame: it is dropped and the lock released.
                onScreenshotUploadComplete();
            }
        }

        // Encodes the frame as JPEG at the options' scaling and quality and starts an async upload
        // whose handler ends the cycle.
        private void sendScreenshot(String activityName, Bitmap screenshot) {
            // A black frame is skipped without upload or sequence bump, and the interval restarts.
            if (BitmapUtils.isBlackBitmap(screenshot)) {
                log(Strings.BLACK_SCREENSHOT_IGNORING);
                newScreenshot = null;
                screenshotLocked = false;
                lastScreenshotTime = System.currentTimeMillis();
                return;
            }

            try {

                long timestamp = System.currentTimeMillis();

                // Resets the reused stream so the previous frame's bytes are not sent again.
                jpegByteArrayOutputStream.reset();

                int quality = options.getJpegQuality();

                // Resize screenshot
                int dstWidth = (int) (screenshot.getWidth() * options.getVideoScaling());
                // Casting truncates: a 1080x1920 frame at scaling 0.5 becomes 540x960, and at 0.33
                // its width is 356. A scaling that yields 0 makes createScaledBitmap throw
                // IllegalArgumentException, which the catch below handles.
                int dstHeight = (int) (screenshot.getHeight() * options.getVideoScaling());

                Bitmap scaled = Bitmap.createScaledBitmap(screenshot, dstWidth, dstHeight, true);

                scaled.compress(Bitmap.CompressFormat.JPEG, quality, jpegByteArrayOutputStream);

                screenshotSeq++;

                Map<String, String> params = new HashMap<String, String>(8);
                // session is non-null here because UpdateScreenShotTask checked isValidSession
                // before capturing.
                params.put("sessionToken", session.getToken());
                params.put("seq", String.valueOf(screenshotSeq));
                params.put("timestamp", String.valueOf(timestamp));
                params.put(Strings.ACTIVITY_NAME, activityName);
                params.put("type", String.valueOf(IMAGE_TYPE_SCREENSHOT));

                if (newAdViews != null && newAdViews.size() > 0) {
                    analyzeScreenshotAds(newAdViews, params);
                }

                // The handler takes the JPEG byte count up front so onSuccess can report it to the
                // throughput sensor.
                ScreenshotResponseHandler screenshotResponseHandler = new ScreenshotResponseHandler(jpegByteArrayOutputStream.size());

                byte[] jpegByteArray = jpegByteArrayOutputStream.toByteArray();
                // The holder keeps the same handler, so a resend reports to the same size and
                // callbacks.
                screenshotPostHolder = new ScreenshotPostHolder(params, jpegByteArray, screenshotResponseHandler);
                restClient.addScreenshot(
                        params,
                        jpegByteArray,
                        screenshotResponseHandler
                );

                log(Strings.SENDING_SCREENSHOT_FOR_ACTIVITY + activityName);
            } catch (Throwable t) {
                // Due to out of memory error.
                Log.e(Config.TAG, Strings.CAUGHT_OUT_OF_MEMORY_ERROR_IN_SEND_SCREENSHOT);
                // Any Throwable from scaling, encoding, JSON or the request drops the frame and
                // any pending resend and releases the lock.
                onScreenshotUploadComplete();
            }
        }

        // Describes only the first AdView as JSON,
        // {"ads":[{"network":…,"rect":[left,top,right,bottom],"destinationUrl":…}]}, and adds it
        // URL-encoded as the "extra" parameter. destinationUrl appears only when the ad's first
        // WebView has an entry in adWebViewToUrl.
        private void analyzeScreenshotAds(List<AdView> newAdViews, Map<String, String> params) throws JSONException {
            // WebView as landing page, record its URL
            String adUrl = null;
            List<WebView> webViews = ViewUtils.filter(newAdViews.get(0).getView(), WebView.class);

            if (webViews != null && webViews.size() > 0) {
                WebView webView = webViews.get(0);

                if (adWebViewToUrl.containsKey(webView)) {
                    adUrl = adWebViewToUrl.get(webView);
                }
            }

            JSONObject extra = new JSONObject();
            JSONArray ads = new JSONArray();

            JSONObject ad = new JSONObject();
            ad.put("network", newAdViews.get(0).getAdNetwork());

            JSONArray rect = new JSONArray();
            rect.put(newAdViews.get(0).getRect().left);
            rect.put(newAdViews.get(0).getRect().top);
            rect.put(newAdViews.get(0).getRect().right);
            rect.put(newAdViews.get(0).getRect().bottom);
            ad.put("rect", rect);

            if (adUrl != null) {
                ad.put("destinationUrl", adUrl);
            }

            ads.put(ad);
            extra.put("ads", ads);

            params.put("extra", Uri.encode(extra.toString()));
        }
    };

    /**
     * Builds the clients and managers and uploads stored stack traces; nothing is captured until
     * onBegin starts a session.
     */
    LanviZaImpl(Context ctx, String key) {
        this.context = ctx;
        this.apiKey = key;

        startTime = System.currentTimeMillis();

        appClient = new RestClient(serverEndpoint);

        eventQueue = new EventQueue();
        eventQueue.setRestClient(appClient);

        // Installed after appClient and eventQueue exist. didCrash uses crashReporter only once a
        // session is set, so a crash during the rest of construction takes the anonymous path
        // through appClient.
        CrashHelper.install(this);

        File filesDir = context.getFilesDir();
        crashReporter = new CrashReporter(appClient, filesDir == null ? null : filesDir.getAbsolutePath());
        // Sends traces stored in the files directory through appClient as soon as the instance is
        // created.
        crashReporter.uploadStackTraces();

        packageManager = context.getPackageManager();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Must run before any NetworkStatus.hasWifi call, such as the one in onBegin.
        NetworkStatus.init(connectivityManager, wifiManager);

        screenCapture = new ScreenCapture();
        sensorsCollectorTask = new SensorsCollectorTask();
        sessionLengthCapTask = new SessionLengthCapTask();
        screenShotTask = new UpdateScreenShotTask();

        accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        gpsLocationSensor = new GpsLocationSensor(eventQueue, locationManager);
        networkThroughputSensor = new NetworkThroughputSensor(eventQueue);

        // Dedicated thread for newScreenshotHandler, at thread priority 1, one step below the
        // default of 0.
        HandlerThread handlerThread = new HandlerThread("lanviza-screenshot-handler", 1);
        handlerThread.start();

        screenshotHandler = new Handler(handlerThread.getLooper());
        // The queue persists events to the files directory only when the context has one.
        if (stateProvider.filesDirPath() != null) {
            eventQueue.setPersistentLocation(new File(stateProvider.filesDirPath()));
        }

        dumpActivities();
    }

    /**
     * Logs the name of each activity declared by the package of the top running task's top
     * activity. An empty task list, an unknown package or a null activity array throws and is
     * ignored.
     */
    private void dumpActivities() {
        try {
            List<ActivityManager.RunningTaskInfo> foregroundTaskInfo = activityManager.getRunningTasks(1);
            String foregroundTaskPackageName = foregroundTaskInfo.get(0).topActivity.getPackageName();
            PackageInfo foregroundAppPackageInfo = packageManager.getPackageInfo(foregroundTaskPackageName, PackageManager.GET_ACTIVITIES);
            ActivityInfo [] activities = foregroundAppPackageInfo.activities;

            for (ActivityInfo activityInfo : activities) {
                Log.v(Config.TAG, activityInfo.name);
            }
        } catch (Exception e) {
            // ignore exceptions
        }
    }

    /**
     * Posts token, start time, device data, agent and API versions, wifi state and app identity to
     * start a session; the answer arrives asynchronously in the handler below.
     */
    void onBegin() {
        JSONObject deviceData = getDeviceData();

        // Start session
        RequestParams params = new RequestParams();
        params.put(Strings.TOKEN, apiKey);
        params.put(Strings.START_TIME, String.valueOf(startTime));
        params.put(Strings.DEVICE_DATA, deviceData.toString());
        params.put(Strings.AGENT_VERSION, Config.BUILD);
        params.put(Strings.VERSION, String.valueOf(RestClient.API_VERSION));
        params.put("wifi", NetworkStatus.hasWifi() ? "on" : "off");
        params.put("bundleVersion", "0");

        String taskName = getTaskName();
        if (taskName != null) {
            params.put("bundleDisplayName", taskName);
        }

        String packageName = getPackageName();
        // "0" stands in when the top task's package can't be read.
        params.put("bundleIdentifier", packageName == null ? "0" : packageName);

        appClient.startSession(params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                onSessionStarted(content);
            }

            // With no session, isValidSession stays false, so no screenshots are taken and
            // installHooks never runs; events are kept by the queue in offline mode.
            @Override
            public void onFailure(Throwable error, String content) {
                log("Could not connect to server endpoint " + serverEndpoint + ", setting event queue to offline mode");
                addMetaEvent(Event.META_TYPE_OFFLINE_MODE);
                eventQueue.setOfflineMode();
            }
        });
    }

    /**
     * Timestamp is seconds since start as a float: 12345 ms after construction gives 12.345.
     * Before a session exists the token is a single space.
     */
    void onSendUserFeedback(String feedback) {
        float timestamp = (System.currentTimeMillis() - startTime) / 1000.0f;

        RequestParams params = new RequestParams();
        params.put("sessionToken", getSessionToken());
        params.put("text", feedback);
        params.put("timestamp", String.valueOf(timestamp));
        appClient.addUserFeedback(params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                Log.v(Config.TAG, "Nice! Feedback sent " + content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.e(Config.TAG, "Failed to send user feedback: " + content, error);
            }
        });
    }

    /**
     * Before the session options arrive options is null, so locations are dropped.
     */
    void onLocationChange(Location location) {
        if (options != null && options.isGpsEnabled()) {
            gpsLocationSensor.onLocationChanged(location);
            gpsLocationSensor.collect();
        }
    }

    /**
     * Only writes a log line; the LogReader then forwards it as an ordinary log event, since this
     * tag is not filtered.
     */
    void onAddCheckpoint(String name) {
        Log.v(TAG_LANVIZA_CHECKPOINT, name);
    }

    /**
     * The first id is stored even before a session exists, but only a call that finds a session
     * sends anything. What is sent is that call's argument, which can differ from the stored
     * field.
     */
    void onSetCorrelationId(String correlationId) {
        if (this.correlationId == null) {
            this.correlationId = correlationId;
        }
        if (!correlationIdSent && session != null) {
            correlationIdSent = true;
            try {
                JSONObject json = new JSONObject();
                json.put("correlationId", correlationId);
                RequestParams params = new RequestParams();
                params.put("data", json.toString());
                params.put("sessionToken", getSessionToken());
                restClient.setUserData(params, new AsyncHttpResponseHandler());
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * Null until a session-start response with sessionUrl has been handled.
     */
    String sessionUrl() {
        return savedSessionUrl;
    }

    /**
     * Mutes the log reader and sensors, and sessionPaused stops screenshot ticks; the Timer keeps
     * running and keep-alives still go out.
     */
    void pause() {
        if (logReader != null) {
            logReader.mute();
        }

        sensorsCollectorTask.mute();

        sessionPaused = true;
    }

    void resume() {
        if (logReader != null) {
            logReader.unmute();
        }

        sensorsCollectorTask.unmute();

        sessionPaused = false;
    }

    void takeScreenshot() {
        // Runs the Timer task's body on the caller's thread, so the same guards, interval and lock
        // apply.
        screenShotTask.run();
    }

    /**
     * The activity lifecycle hooks have empty bodies; capture finds the current activity from
     * window decor views instead.
     */
    void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    void onActivityStarted(Activity activity) {

    }

    void onActivityResumed(Activity activity) {

    }

    void onActivityPaused(Activity activity) {

    }

    void onActivityStopped(Activity activity) {

    }

    void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    void onActivityDestroyed(Activity activity) {
    }

    /**
     * Handles the session-start response; order matters so that installHooks sees session, options
     * and restClient already set.
     */
    private void onSessionStarted(String content) {
        log("Received: " + content);

        try {

            JSONObject response = new JSONObject(content);
            // getString throws JSONException when a key is missing; the catch below then leaves
            // the session unset.
            String status = response.getString("status");

            if (status != null && status.equals("ok")) {
                String token = response.getString("sessionToken");
                sessionAsset = new SessionAsset(context, content);

                if (response.has("options")) {
                    String optionsFromServer = response.getString("options");
                    // Options are applied to this instance and the queue, and saved to shared
                    // preferences.
                    setOptions(optionsFromServer);
                    sessionAsset.saveOptionsToSharedPreferences(optionsFromServer);
                }

                String endpointAddress = response.getString("endpointAddress");
                if (!endpointAddress.startsWith("http://")
                        && !endpointAddress.startsWith("https://")) {

                    endpointAddress = "https://" + endpointAddress + "/services/";
                }

                log("Using " + endpointAddress + " as our endpoint for events");

                if (response.has("credentials")) {
                    // && binds tighter than ||, so credentials are saved when the anonymous option
                    // is on, or when the device has no accounts; with null options only the
                    // accounts check counts.
                    if (options != null && options.isAnonymousEnabled()  || !AccountsUtils.hasAccounts(accountManager)) {
                        // save credentials from response
                        JSONObject tester = response.getJSONObject("credentials");
                        int testerId = tester.getInt("testerId");
                        String secret = tester.getString("secret");
                        sessionAsset.saveCredentialsToSharedPreferences(testerId, secret);
                    }
                }

                // Session, file names and client are switched before the flush, so events queued
                // before the session go out with its token to its endpoint.
                session = new Session(token, endpointAddress);
                eventQueue.setSession(session);
                eventQueue.updateFileNames();

                restClient = new RestClient(endpointAddress);
                eventQueue.setRestClient(restClient);

                eventQueue.flush();

                if (response.has("sessionUrl")) {
                    savedSessionUrl = response.getString("sessionUrl");
                }

                // Runs last, after every field it reads has been set.
                installHooks();
            }
        } catch (Throwable t) {
            // Any failure stops here, leaving whatever was set before it; without a session,
            // isValidSession stays false.
            log("Throwable", t);
        }
    }

    /**
     * Returns a single-space string before the session starts, so requests still carry the
     * parameter.
     */
    private String getSessionToken() {
        if (session == null) {
            // Session is not started, returning empty token
            return " ";
        }

        return session.getToken();
    }

    /**
     * Every value is put as a string. An exception partway leaves the keys put so far, so the
     * result is never null but may be partial.
     */
    private JSONObject getDeviceData() {
        JSONObject deviceData = new JSONObject();
        try {
            Device device = new Device();
            int cpuCores = device.getNumCores();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            deviceData.put("product", Build.PRODUCT);
            deviceData.put("deviceModel", Build.MODEL);
            deviceData.put("brand", Build.BRAND);
            deviceData.put("bootloader", Build.BOOTLOADER);
            deviceData.put("board", Build.BOARD);
            deviceData.put("deviceId", Build.ID);
            deviceData.put("device", Build.DEVICE);
            deviceData.put("display", Build.DISPLAY);
            deviceData.put("manufacturer", Build.MANUFACTURER);
            deviceData.put("osRelease", Build.VERSION.RELEASE);
            deviceData.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
            deviceData.put("screenWidth", String.valueOf(displayMetrics.widthPixels));
            deviceData.put("screenHeight", String.valueOf(displayMetrics.heightPixels));
            deviceData.put("screenDensity", String.valueOf(displayMetrics.densityDpi));
            deviceData.put("cpuCores", String.valueOf(cpuCores));
            deviceData.put("abi", Build.CPU_ABI);
            deviceData.put("abi2", Build.CPU_ABI2);
            deviceData.put("memorySize", String.valueOf(device.getMemorySize()));
            deviceData.put("osVersion", device.getOsVersion());
            deviceData.put("isRoot", String.valueOf(device.isRoot()));
            deviceData.put("localeCountry", Locale.getDefault().getCountry());
            deviceData.put("localeLanguage", Locale.getDefault().getLanguage());
        } catch (Exception e) {
            // ignore
        }

        return deviceData;
    }

    /**
     * Splits on commas, so "a,b" gives ["a","b"]; this instance and the queue share the parsed
     * Options.
     */
    private void setOptions(String optionsToParse) {
        OptionsParser parser = new OptionsParser(context);
        options = parser.parseSessionOptions(optionsToParse.split(","));
        eventQueue.setOptions(options);
    }

    /**
     * Queues a meta event at once, whereas createMetaEvent only builds one.
     */
    private void addMetaEvent(int type) {
        HashMap<String, Integer> data = new HashMap<String, Integer>(1);
        data.put("type", type);
        Event e = new Event(Event.EVENT_TYPE_META, data);
        eventQueue.add(e);
    }

    /**
     * Relies on options having been parsed from the same response. Sensors chosen here are sampled
     * together by sensorsCollectorTask on the Timer.
     */
    private void installHooks() {
        log("Installing hooks");

        if (options.isLogcatEnabled()) {
            // The log file reader is used when /dev/log/main exists; otherwise logcat is read.
            logReader = localLogFileExists() ? new LogFileReader(listener) : new LogcatReader(listener);
            logReader.start();
        }

        if (options.isCpuEnabled()) {
            CpuPerformanceSensor cpuPerformanceSensor = new CpuPerformanceSensor(eventQueue);
            sensorsCollectorTask.addSensor(cpuPerformanceSensor);
        }

        if (options.isNetworkEnabled()) {
            sensorsCollectorTask.addSensor(networkThroughputSensor);
        }

        if (options.isMemoryEnabled()) {
            MemoryUsageSensor memoryUsageSensor = new MemoryUsageSensor(eventQueue);
            sensorsCollectorTask.addSensor(memoryUsageSensor);
        }

        // Foreground-process, telephony-operator and disk sensors are added whatever the options
        // say.
        ForegroundProcessSensor foregroundProcessSensor = new ForegroundProcessSensor(eventQueue, activityManager, packageManager);
        sensorsCollectorTask.addSensor(foregroundProcessSensor);

        if (options.isPhoneSignalEnabled()) {
            PhoneStateSensor phoneStateSensor = new PhoneStateSensor(eventQueue, telephonyManager);
            sensorsCollectorTask.addSensor(phoneStateSensor);
        }

        TelephonyOperatorSensor telephonyOperatorSensor = new TelephonyOperatorSensor(eventQueue, telephonyManager);
        sensorsCollectorTask.addSensor(telephonyOperatorSensor);

        if (options.isGpsEnabled()) {
            sensorsCollectorTask.addSensor(gpsLocationSensor);
        }

        if (options.isWifiEnabled()) {
            WifiSensor wifiSensor = new WifiSensor(eventQueue, NetworkStatus.getWifiManager());
            sensorsCollectorTask.addSensor(wifiSensor);
        }

        if (options.isAnrEnabled()) {
            AnrSensor anrSensor = new AnrSensor(eventQueue, stateProvider);
            sensorsCollectorTask.addSensor(anrSensor);
        }

        sensorsCollectorTask.addSensor(new DiskInfoSensor(eventQueue));

        if (options.isBatteryEnabled()) {
            // Battery levels come as broadcasts, received on the app's context, which outlives
            // the activity that began the session.
            BatteryLogger batteryLogger = new BatteryLogger();
            batteryLogger.setListener(new BatteryLogger.Listener() {
                public void onBatteryUpdated(Map batteryInfo) {
                    eventQueue.add(new Event(Event.EVENT_TYPE_BATTERY, batteryInfo));
                }
            });
            context.getApplicationContext().registerReceiver(batteryLogger, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        // new Timer(String) starts a non-daemon thread that runs every task scheduled below.
        Timer timer = new Timer("lanviza-recorder");

        // java.util.Timer runs every task on the single "lanviza-recorder" thread, so one slow
        // task delays the others. Sensors run every 1000 ms and keep-alives every 60000 ms. The
        // crash handler is installed again once, after 5000 ms.
        timer.schedule(sensorsCollectorTask, 0, 1000);
        timer.schedule(new SendKeepAliveTask(), 0, 60000);
        timer.schedule(new CheckCrashHandler(), 5000);

        if (options != null && options.isVideoEnabled()) {
            // The task polls every 250 ms; actual frame spacing comes from getScreenshotInterval
            // and the lock.
            timer.schedule(screenShotTask, 0, 250);
        }

        // -1 disables the cap; otherwise the cap is the delay in milliseconds before the session
        // is capped.
        if (options.getSessionLengthCap() != -1L) {
            timer.schedule(sessionLengthCapTask, options.getSessionLengthCap());
        }
    }

    /**
     * With a session, the trace goes through crashReporter under its token; without one, an
     * anonymous report with device data and app identity is posted through appClient.
     */
    public void didCrash(Thread thread, Throwable throwable) {

        if (session != null) {
            crashReporter.uploadStackTrace(session.getToken(), throwable);
        } else {
            //Anonymous crash reports
            RequestParams requestParams = new RequestParams();
            requestParams.put("stackTrace", StackTraceUtils.flattenStackTrace(throwable));
            requestParams.put("message", throwable.getMessage());
            requestParams.put("timestamp", String.valueOf(startTime));
            requestParams.put("agentVersion", Config.BUILD);
            requestParams.put("deviceData", getDeviceData().toString());
            requestParams.put("token", apiKey);
            String taskName = getTaskName();
            if (taskName != null) {
                requestParams.put("bundleDisplayName", taskName);
            }

            String packageName = getPackageName();
            requestParams.put("bundleIdentifier", packageName == null ? "0" : packageName);

            appClient.addAnonymousCrashReport(requestParams, new AsyncHttpResponseHandler());

        }
    }

    /**
     * Package of the top running task's top activity, which need not be this app; null when any
     * step fails.
     */
    private String getPackageName() {
        try {
            List<ActivityManager.RunningTaskInfo> foregroundTaskInfo = activityManager.getRunningTasks(1);
            String foregroundTaskPackageName = foregroundTaskInfo.get(0).topActivity.getPackageName();
            PackageInfo foregroundAppPackageInfo = packageManager.getPackageInfo(foregroundTaskPackageName, 0);
            return foregroundAppPackageInfo.applicationInfo.packageName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Label of that same top package's application; null when any step fails.
     */
    private String getTaskName() {
        try {
            List<ActivityManager.RunningTaskInfo> foregroundTaskInfo = activityManager.getRunningTasks(1);
            String foregroundTaskPackageName = foregroundTaskInfo.get(0).topActivity.getPackageName();
            PackageInfo foregroundAppPackageInfo = packageManager.getPackageInfo(foregroundTaskPackageName, 0);
            return foregroundAppPackageInfo.applicationInfo.loadLabel(packageManager).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fires once at the cap: queues a session-capped meta event, takes one last sensor sample,
     * removes all sensors, flushes and mutes the queue. Screenshots stop through isValidSession.
     */
    private class SessionLengthCapTask extends TimerTask {

        @Override
        public void run() {
            log("Session is longer than limit of " + Math.floor(options.getSessionLengthCap()) + " seconds");

            HashMap<String, Integer> data = new HashMap<String, Integer>(2);
            data.put("type", Event.META_TYPE_SESSION_CAPPED);
            Event e = new Event(Event.EVENT_TYPE_META, data);
            eventQueue.add(e);
            sensorsCollectorTask.run();
            sensorsCollectorTask.removeAllSensors();

            eventQueue.flush();
            eventQueue.setMuted(true);
        }
    }

    /**
     * Example: startTime 1000 and cap 600000 make the session invalid once the clock passes
     * 601000.
     */
    private boolean isValidSession() {
        if (session == null || options == null) {
            // Session is not started yet, or the service sent no options
            return false;
        }

        if (options.getSessionLengthCap() != -1L
                && System.currentTimeMillis() > startTime + options.getSessionLengthCap()) {
                return false;
        }

        return true;
    }

    private static Event createMetaEvent(int type) {
        HashMap<String, Integer> data = new HashMap<String, Integer>(1);
        data.put("type", type);
        return new Event(Event.EVENT_TYPE_META, data);
    }

    /**
     * Queues a no-op event and flushes, so anything queued goes out at least once per keep-alive
     * period.
     */
    private class SendKeepAliveTask extends TimerTask {
        @Override
        public void run() {
            if (eventQueue != null) {
                Event e = new Event(Event.EVENT_TYPE_NOP);
                eventQueue.add(e);
                eventQueue.flush();
            }
        }
    }

    /**
     * Installs the crash handler again once, after the 5000 ms delay.
     */
    private class CheckCrashHandler extends TimerTask {

        @Override
        public void run() {
            CrashHelper.install(LanviZaImpl.this);
        }
    }

    /**
     * Each tick passes, in order, the pause, session, wifi-only, crash, decor-view and activity
     * checks, then the lock and interval checks, before a capture or resend is started.
     */
    private class UpdateScreenShotTask extends TimerTask {

        @Override
        public void run() {

            if (sessionPaused) {
                return;
            }

            if (!isValidSession()) {
                return;
            }

            if (options.isVideoOnlyWifiEnabled() && !NetworkStatus.hasWifi()) {
                // If only wifi is enabled and wifi is not connected, cancel screenshots.

                onNetworkUnavailable();
                return;
            }

            if (CrashHelper.hasAppCrashed()) {
                return;
            }

            // Get window decor views
            final View[] decorViews = WindowManagerHelper.getWindowDecorViews();

            if (decorViews == null || decorViews.length == 0) {
                return;
            }

            // The activity that is running now
            final Activity activity = findActivity(decorViews);

            if (activity == null) {
                return;
            }
            // Install callbacks for touches
            TouchHelper.installTouchCallback(decorViews, eventQueue, options);
            // The other windows of the app (not the activity's own) are drawn over it as overlays
            final List<View> overlayViews = findOverlayViews(decorViews);

            // Only one capture or upload is in flight at a time. screenshotLocked is set here and
            // cleared by each path that ends the cycle: a null frame, an unchanged hash, a frame
            // with no activity, a black frame, upload success, upload failure, or a caught
            // Throwable. A new exit path that leaves it set stops all later captures.
            if (!screenshotLocked && !glScreenShotLock) {
                // Example: interval 1000, last cycle ended at 10000; a tick at 10750 sees diff 750
                // and returns, and a tick at 11000 goes on.
                long diff = System.currentTimeMillis() - lastScreenshotTime;
                if (diff < options.getScreenshotInterval()) {
                    return;
                }

                // A failed upload is retried with the stored bytes instead of capturing a new
                // frame; the lock is held until the retry's handler reports.
                if (isPreviousScreenshotFailed && screenshotPostHolder != null) {
                    screenshotLocked = true;
                    resendPreviousScreenshot(screenshotPostHolder);
                    return;
                }

                screenshotLocked = true;

                // The capture itself runs on the UI thread and reports through
                // screenCaptureListener; captures of 100 ms or more are logged.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        long start = System.currentTimeMillis();
                        // On UI thread, let's record
                        View activityRootView = activity.getWindow().getDecorView().getRootView();
                        screenCapture.setHideAllUserInput(options.isHideUserInputEnabled());
                        // Take screenshot, when done it will callback
                        screenCapture.takeScreenshot(activityRootView, secureViewIds, overlayViews, screenCaptureListener);
                        long diff = System.currentTimeMillis() - start;

                        if (diff >= 100) {
                            Log.d(Config.TAG, "Screen capture took " + diff + " ms on UI thread");
                        }
                    }
                });
            }
        }

        /**
         * Sends the stored request again, same sequence number and timestamp, through a new client
         * for the session's endpoint.
         */
        private void resendPreviousScreenshot(ScreenshotPostHolder screenshotPostHolder) {
            try {
                log("Resending previous screenshot");
                RestClient client = new RestClient(session.getEndpointAddress());
                client.addScreenshot(screenshotPostHolder.params, screenshotPostHolder.jpegByteArray,
                        screenshotPostHolder.screenshotResponseHandler);
            } catch (Throwable t) {
                // Due to out of memory error.
                Log.e(Config.TAG, Strings.CAUGHT_OUT_OF_MEMORY_ERROR_IN_SEND_SCREENSHOT);
                onScreenshotUploadComplete();
            }
        }
    }

    /**
     * Ends an upload cycle from the HTTP callback: success releases the lock and clears the
     * resend, failure releases it and keeps the resend.
     */
    private class ScreenshotResponseHandler extends AsyncHttpResponseHandler {
        private int screenshotSize;

        public ScreenshotResponseHandler(int screenshotSize) {
            this.screenshotSize = screenshotSize;
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            log("Failed to send screenshot # " + screenshotSeq + ", Message: " + error.getMessage());
            onNetworkUnavailable();
            // Marks the network down first, then keeps screenshotPostHolder so the next interval
            // resends it.
            onScreenshotUploadFailure();
        }

        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);

            if (networkThroughputSensor != null) {
                // Passes 0 and the JPEG byte count to addOverheadRxTx.
                networkThroughputSensor.addOverheadRxTx(0, screenshotSize);
            }

            onNetworkAvailable();
            onScreenshotUploadComplete();

        }
    }

    /**
     * Keeps screenshotPostHolder and restarts the interval, so the resend waits one full interval.
     */
    private void onScreenshotUploadFailure() {

        isPreviousScreenshotFailed = true;
        screenshotLocked = false;
        lastScreenshotTime = System.currentTimeMillis();
    }

    /**
     * Ends the cycle for good: pending resend dropped, frame cleared, lock released, interval
     * restarted.
     */
    private void onScreenshotUploadComplete() {
        isPreviousScreenshotFailed = false;
        screenshotPostHolder = null;

        newScreenshot = null;
        screenshotLocked = false;
        lastScreenshotTime = System.currentTimeMillis();
    }

    /**
     * Emits an event only on the change from unavailable to available, then flushes what piled up.
     */
    private void onNetworkAvailable() {
        if (!isNetworkAvailable) {
            isNetworkAvailable = true;
            Map<String, String> data = new HashMap<String, String>(2);
            data.put("data", "true");
            Event e = new Event(Event.EVENT_TYPE_NETWORK_AVAILABILITY, data);
            eventQueue.add(e);
            Log.d(Config.TAG, "Data network is available again");
            eventQueue.flush();
        }
    }

    /**
     * Emits an event only on the change from available to unavailable, with no flush while the
     * network is down.
     */
    private void onNetworkUnavailable() {
        if (isNetworkAvailable) {
            isNetworkAvailable = false;
            Map<String, String> data = new HashMap<String, String>(2);
            data.put("data", "false");
            Event e = new Event(Event.EVENT_TYPE_NETWORK_AVAILABILITY, data);
            eventQueue.add(e);
            Log.d(Config.TAG, "Data network is unavailable");
        }
    }

    /**
     * Returns null while video is on and the session is valid, otherwise returns the holder given.
     */
    private SurfaceHolder onSurfaceHolderChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder == null) {
            return holder;
        }

        if (options.isVideoEnabled() && isValidSession()) {
            // When screen recording is enabled, we cannot remove window flag of SurfaceView
            return null;
        }

        return holder;
    }

    private static boolean localLogFileExists() {
        return new File("/dev/log/main").exists();
    }

    private static void log(String msg) {
        Log.v(Config.TAG, msg);
    }

    private static void log(String msg, Throwable t) {
        Log.e(Config.TAG, msg, t);
    }

    /**
     * Returns the first decor view's context that is an Activity; context wrappers are not
     * unwrapped, and null comes back when none matches.
     */
    private static Activity findActivity(View[] views) {
        if (views == null || views.length == 0) {
            return null;
        }

        for (View view : views) {
            if (view.getContext() instanceof Activity) {
                return (Activity) view.getContext();
            }
        }

        return null;
    }

    /**
     * The complement of findActivity: every decor view whose context is not an Activity, in window
     * order.
     */
    private static List<View> findOverlayViews(View[] views) {
        if (views == null || views.length == 0) {
            return Collections.emptyList();
        }

        List<View> overlays = new ArrayList<View>(views.length);

        for (View view : views) {
            if (view.getContext() instanceof Activity) {
                continue;
            }

            overlays.add(view);
         }

        return overlays;
    }

}
