package com.lanviza.config;

import android.content.Context;
import android.util.Log;

import com.lanviza.Config;

/**
 * Parse string as session options
 */
public class OptionsParser {

    /*
        Default step is 1 screenshot per second
         */
    private static final long DEFAULT_SCREENSHOT_INTERVAL = 1000;

    /*
     * Parser is context-less by default
     */
    private Context context;

    /**
     * Constructs a context-less parser instance.
     * The scaling factor will not be parsed.
     */
    public OptionsParser() {
        // A null context makes parseScaling always return 1.0, whatever the video-quality preset
        // is.
        this(null);
    }

    /**
     * Constructs a utility class instance in the specified context
     * @param context context that enables parsing of the scaling factor
     */
    public OptionsParser(Context context) {
        this.context = context;
    }

    /**
     * maximum session length (time in milliseconds)
     */
    private static final long DEFAULT_SESSION_LENGTH = 15 * 60 * 1000;

    /**
     * Parse session-length=15m, 30m, unlimited
     *
     * @param param session length value, in minutes with an "m" suffix, or "unlimited"
     * @return session length cap in milliseconds, -1 for unlimited
     */
    private long parseSessionLengthCap(String param) {
        // normal session length cap is given in minutes
        if (param.endsWith("m")) {
            // remove last character
            param = param.substring(0, param.length() - 1);

            // Example: "30m" leaves "30", which becomes 30 * 60 * 1000 = 1,800,000 ms.
            Log.v(Config.TAG, "Maximum session length is " + param + " minutes");

            // The part before "m" must be an integer. Text such as "1.5m" or a bare "m" makes
            // Long.valueOf throw NumberFormatException, and this method does not catch it.
            return Long.valueOf(param) * 60 * 1000;
        }

        // unlimited session?
        if (param.equals("unlimited")) {
            // Callers read -1 as "no cap".
            return -1;
        }

        // unparsable input
        Log.v(Config.TAG, "Unparsable session-length value '" + param + "'");
        // Any other value, for example "30" without the "m", falls back to 15 minutes.
        return DEFAULT_SESSION_LENGTH;
    }

    private static final int JPEG_QUALITY_HIGH = 80;
    private static final int JPEG_QUALITY_MEDIUM = 64;
    private static final int JPEG_QUALITY_LOW = 32;

    private int parseVideoQualityPreset(String param) {
        if (param.equals("high")) {
            return JPEG_QUALITY_HIGH;
        } else if (param.equals("medium")) {
            return JPEG_QUALITY_MEDIUM;
        } else if (param.equals("low")) {
            return JPEG_QUALITY_LOW;
        } else {
            // An unknown preset gets high quality.
            return JPEG_QUALITY_HIGH;
        }
    }

    private float parseScaling(String param) {
        // Scaling is parsed only when a Context was supplied.
        if (this.context == null)
            return 1.0f;
        if (param.equals("high")) {
            return 1.0f;
        } else {
            // Every value other than "high", including "medium", "low" and unknown presets, gives
            // half-size scaling.
            return 0.5f;
        }
    }

    private static final float MIN_SCREENSHOT_INTERVAL = 0.5f;

    private static final float MAX_SCREENSHOT_INTERVAL = 5;

    /**
     * Parse the "screenshot-interval=..." property from the server.
     * @param value The value (in seconds) for the screenshot interval.
     * @return The screenshot interval (in milliseconds).
     */
    private long parseScreenshotInterval(String value) {
        try {
            // Seconds are converted to milliseconds and clamped. "1.5" gives 1500. "0.2" is raised
            // to 0.5, giving 500. "10" is lowered to 5, giving 5000.
            float result = Float.valueOf(value);
            result = Math.max(MIN_SCREENSHOT_INTERVAL, result);
            result = Math.min(MAX_SCREENSHOT_INTERVAL, result);
            return (long) (result * 1000);
        } catch (NumberFormatException ignored) {
        }
        // Only non-numeric input reaches this line. It gives one screenshot per second.
        return DEFAULT_SCREENSHOT_INTERVAL;
    }

    /**
     * Parse session options out of a string array.
     * Each string can have the following values:
     *  "logcat"
     *  "cpu",
     *  "gps",
     *  "wifi",
     *  "battery",
     *  "network",
     *  "memory",
     *  "mic",
     *  "record-audio",
     *  "phone-signal",
     *  "hide-user-input",
     *  "video",
     *  "video=wifi",
     *  "video-only-wifi",
     *  "data-only-wifi",
     *  "shake",
     *  "video-front-camera",
     *  "record-on-background",
     *  "anonymous",
     *  "verify-email",
     *  "anr",
     *  "video-quality=high" (default), "video-quality=medium", "video-quality=low"
     *  "screenshot-interval=1" (default), "screenshot-interval=1.5", "screenshot-interval=2.5"
     *  "session-length=15m" (default), "session-length=30m", "session-length=unlimited"
     *
     * @param options Array of options to parse
     * @return Options which indicates what session will include.
     */
    public Options parseSessionOptions(String[] options) {
        // Starts from OptionsImpl defaults. Unknown strings are skipped silently. When a key=value
        // option is repeated, the last one wins. The array and its elements must be non-null.
        OptionsImpl result = new OptionsImpl();

        // quickly iterate over all options
        for (String opt : options) {
            if (opt.equals("logcat"))
                result.setLogcatEnabled(true);
            else if (opt.equals("cpu"))
                result.setCpuEnabled(true);
            else if (opt.equals("gps"))
                result.setGpsEnabled(true);
            else if (opt.equals("wifi"))
                result.setWifiEnabled(true);
            else if (opt.equals("battery"))
                result.setBatteryEnabled(true);
            else if (opt.equals("network"))
                result.setNetworkEnabled(true);
            else if (opt.equals("memory"))
                result.setMemoryEnabled(true);
            else if (opt.equals("mic"))
                result.setMicrophoneEnabled(true);
            else if (opt.equals("record-audio"))
                result.setRecordAudioEnabled(true);
            else if (opt.equals("phone-signal"))
                result.setPhoneSignalEnabled(true);
            else if (opt.equals("hide-user-input"))
                result.setHideUserInputEnabled(true);
            else if (opt.equals("video"))
                result.setVideoEnabled(true);
            else if (opt.equals("video=wifi")) {
                // This turns video on the same way as "video". It does not set video-only-wifi.
                result.setVideoEnabled(true);
            } else if (opt.equals("video-only-wifi"))
                result.setVideoOnlyWifiEnabled(true);
            else if (opt.equals("data-only-wifi")) {
                // "data-only-wifi" turns on video-only-wifi as well.
                result.setVideoOnlyWifiEnabled(true);
                result.setDataOnlyWifiEnabled(true);
            } else if (opt.equals("shake"))
                result.setShakeForFeedbackEnabled(true);
            else if (opt.equals("video-front-camera"))
                result.setFrontCameraVideoEnabled(true);
            else if (opt.equals("record-on-background"))
                result.setRecordOnBackgroundEnabled(true);
            else if (opt.equals("anonymous"))
                result.setAnonymousEnabled(true);
            else if (opt.equals("verify-email"))
                result.setTesterEmailVerifyNeeded(true);
            else if (opt.equals("anr"))
                result.setAnrEnabled(true);
            else if (opt.startsWith("video-quality="))
            {
                // remove "video-quality=" from start of string
                String param = opt.substring("video-quality".length()+1);
                // One preset sets both JPEG quality and scaling. "video-quality=medium" gives
                // quality 64 and scaling 0.5 when a context is present.
                result.setJpegQuality(parseVideoQualityPreset(param));
                result.setVideoScaling(parseScaling(param));
            }
            else if (opt.startsWith("screenshot-interval=")) {

                // remove "screenshot-interval=" from start of string
                String param = opt.substring("screenshot-interval".length()+1);
                // The length of the key plus 1 also strips the "=", so "screenshot-interval=2.5"
                // leaves "2.5".
                result.setScreenshotInterval(parseScreenshotInterval(param));

            } else if (opt.startsWith("session-length=")) {

                // remove "session-length=" from start of string
                String param = opt.substring("session-length".length()+1);
                // A malformed minute count here lets parseSessionLengthCap throw out of this
                // method.
                result.setSessionLengthCap(parseSessionLengthCap(param));
            }
        }

        return result;
    }

}
