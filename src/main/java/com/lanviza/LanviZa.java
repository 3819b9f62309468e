package com.lanviza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * Static entry point. Every call other than begin and hideView does nothing, or returns null,
 * until begin succeeds.
 */
public class LanviZa {

    private static volatile LanviZaImpl instance = null;

    /**
     * Begins a LanviZa session.
     *
     * @param context The current context.
     * @param apiKey  The API key.
     */
    public static void begin(final Context context, final String apiKey) {
        // Only the first successful call creates the instance, and later calls are ignored even
        // with a different API key. The lock stops two threads from both constructing it.
        if (instance == null) {
            synchronized (LanviZa.class) {
                if (instance == null) {
                    try {
                        // If the constructor throws, instance stays null and a later begin
                        // retries. If onBegin throws, instance is already set, so there is no
                        // retry and lifecycle callbacks are never registered.
                        instance = new LanviZaImpl(context, apiKey);
                        instance.onBegin();

                        // Activity lifecycle callbacks exist only from API 14, so older devices
                        // forward no activity events.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            final Application application = (Application) context.getApplicationContext();

                            // Registered after onBegin, so activities created before begin are
                            // never reported as created.
                            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                                public void onActivityCreated(Activity activity, Bundle bundle) {
                                    instance.onActivityCreated(activity, bundle);
                                }

                                public void onActivityStarted(Activity activity) {
                                    instance.onActivityStarted(activity);
                                }

                                public void onActivityResumed(Activity activity) {
                                    instance.onActivityResumed(activity);
                                }

                                public void onActivityPaused(Activity activity) {
                                    instance.onActivityPaused(activity);
                                }

                                public void onActivityStopped(Activity activity) {
                                    instance.onActivityStopped(activity);
                                }

                                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                                    instance.onActivitySaveInstanceState(activity, bundle);
                                }

                                public void onActivityDestroyed(Activity activity) {
                                    instance.onActivityDestroyed(activity);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e(Config.TAG, "Failed to initialize", e);
                    }
                }
            }
        }
    }

    /**
     * Gets the current LanviZa SDK version.
     *
     * @return Returns current LanviZa SDK version.
     */
    public static String getVersion() {
        return Config.SDK_VERSION;
    }

    /**
     * Hides a view (TextView, ImageView, etc) from recordings. The most common example: the input text field when
     * user enters his password on the login screen.
     *
     * @param view Input view
     */
    public static void hideView(final View view) {
        // Static and independent of instance, so views can be hidden before begin.
        LanviZaImpl.hideView(view);
    }

    /**
     * Send user feedback text to LanviZa.
     *
     * @param feedback The feedback text inputted by user.
     */
    public static void sendUserFeedback(final String feedback) {
        if (instance != null) {
            instance.onSendUserFeedback(feedback);
        }
    }

    /**
     * Add a user Location.
     *
     * @param location The user location.
     */
    public static void addLocation(final Location location) {
        if (instance != null) {
            instance.onLocationChange(location);
        }
    }

    /**
     * Marks a checkpoint in the recording.
     *
     * @param name The checkpoint name.
     */
    public static void addCheckpoint(final String name) {
        if (instance != null) {
            instance.onAddCheckpoint(name);
        }
    }

    public static void setCorrelationId(String correlationId){
        if (instance != null) {
            instance.onSetCorrelationId(correlationId);
        }
    }

    public static String getSessionUrl(){
        if(instance != null) {
            return instance.sessionUrl();
        }
        return null;
    }

    /**
     * Manually take a screenshot and add it to current recording.
     */
    public static void takeScreenshot() {
        if (instance != null) {
            instance.takeScreenshot();
        }
    }

    public static void resume() {
        if (instance != null) {
            instance.resume();
        }
    }

    public static void pause() {
        if (instance != null) {
            instance.pause();
        }
    }

}
