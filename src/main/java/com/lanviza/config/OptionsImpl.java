/*
 * Holds one session's monitoring settings as mutable fields behind the read-only Options
 * interface. A fresh instance has every feature flag off, JPEG quality 80, video scaling 1.0, a
 * 15-minute session cap and a one-second screenshot interval. OptionsParser creates one, switches
 * on the flags named in its input, overwrites the numeric values it parses, then hands it out
 * typed as Options. Setters store values as given without range checks, so any bounds come from
 * the caller.
 */
package com.lanviza.config;

/**
 * Container for session monitoring options
 */
public class OptionsImpl implements Options {

    // jpeg quality parameter
    private int jpegQuality = 80;
    /**
     * Scale factor for captured video frames; OptionsParser sets 1.0 for the "high" preset and 0.5
     * for any other preset when it has a Context, and 1.0 whenever it has none.
     */
    private float videoScaling = 1.0f;

    // monitor options
    private boolean logcatEnabled = false;
    /**
     * Every flag starts false, so a session only includes what the parsed option strings name
     * explicitly; an empty option array leaves all of these off.
     */
    private boolean memoryEnabled = false;
    private boolean videoEnabled = false;
    private boolean videoOnlyWifiEnabled = false;
    private boolean dataOnlyWifiEnabled = false;
    private boolean cpuEnabled = false;
    private boolean phoneSignalEnabled = false;
    private boolean gpsEnabled = false;
    private boolean wifiEnabled = false;
    private boolean microphoneEnabled = false;
    private boolean recordAudioEnabled = false;
    private boolean batteryEnabled = false;
    private boolean networkEnabled = false;
    private boolean shakeForFeedbackEnabled = false;
    private boolean frontCameraVideoEnabled = false;
    private boolean hideUserInputEnabled = false;
    private boolean recordOnBackgroundEnabled = false;
    private boolean anonymousEnabled = false;
    private boolean testerEmailVerifyNeeded = false;
    private boolean anrEnabled = false;

    /**
     * 15 * 60 * 1000 = 900,000 ms, i.e. 15 minutes, matching the parser's default; the product is
     * computed in int and fits well below its limit before widening to long.
     */
    private long sessionLengthCap = 15 * 60 * 1000;

    /**
     * Milliseconds between screenshots; 1000 means one per second.
     */
    private long screenshotInterval = 1000;

    public int getJpegQuality() {
        return jpegQuality;
    }

    public boolean isLogcatEnabled() {
        return logcatEnabled;
    }

    public boolean isMemoryEnabled() {
        return memoryEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isVideoOnlyWifiEnabled() {
        return videoOnlyWifiEnabled;
    }

    public boolean isDataOnlyWifiEnabled() {
        return dataOnlyWifiEnabled;
    }

    public boolean isCpuEnabled() {
        return cpuEnabled;
    }

    public boolean isMicrophoneEnabled() {
        return microphoneEnabled;
    }

    public boolean isRecordAudioEnabled() {
        return recordAudioEnabled;
    }

    public boolean isPhoneSignalEnabled() {
        return phoneSignalEnabled;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public boolean isWifiEnabled() {
        return wifiEnabled;
    }

    public boolean isBatteryEnabled() {
        return batteryEnabled;
    }

    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    public boolean isShakeForFeedbackEnabled() {
        return shakeForFeedbackEnabled;
    }

    public boolean isFrontCameraVideoEnabled() {
        return frontCameraVideoEnabled;
    }

    public boolean isAnrEnabled() {
        return anrEnabled;
    }

    public long getSessionLengthCap() {
        return sessionLengthCap;
    }

    public boolean isHideUserInputEnabled() {
        return hideUserInputEnabled;
    }

    /**
     * No bounds check here; OptionsParser only passes 80, 64 or 32 for the high, medium and low
     * presets, with any other preset falling back to 80.
     */
    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public void setVideoScaling(float videoScaling) {
        this.videoScaling = videoScaling;
    }

    public float getVideoScaling() {
        return videoScaling;
    }

    public void setLogcatEnabled(boolean logcatEnabled) {
        this.logcatEnabled = logcatEnabled;
    }

    public void setMemoryEnabled(boolean memoryEnabled) {
        this.memoryEnabled = memoryEnabled;
    }

    /**
     * OptionsParser calls this for both "video" and "video=wifi", so the two strings have the same
     * effect on this object.
     */
    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setVideoOnlyWifiEnabled(boolean videoOnlyWifiEnabled) {
        this.videoOnlyWifiEnabled = videoOnlyWifiEnabled;
    }

    /**
     * The parser's "data-only-wifi" option sets this and the video-only-wifi flag together,
     * whereas "video-only-wifi" sets only the video flag.
     */
    public void setDataOnlyWifiEnabled(boolean dataOnlyWifiEnabled) {
        this.dataOnlyWifiEnabled = dataOnlyWifiEnabled;
    }

    public void setCpuEnabled(boolean cpuOptionEnabled) {
        this.cpuEnabled = cpuOptionEnabled;
    }

    public void setPhoneSignalEnabled(boolean phoneSignalEnabled) {
        this.phoneSignalEnabled = phoneSignalEnabled;
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public void setWifiEnabled(boolean wifiEnabled) {
        this.wifiEnabled = wifiEnabled;
    }

    public void setMicrophoneEnabled(boolean microphoneEnabled) {
        this.microphoneEnabled = microphoneEnabled;
    }

    public void setRecordAudioEnabled(boolean recordAudioEnabled) {
        this.recordAudioEnabled = recordAudioEnabled;
    }

    public void setBatteryEnabled(boolean batteryEnabled) {
        this.batteryEnabled = batteryEnabled;
    }

    public void setNetworkEnabled(boolean networkEnabled) {
        this.networkEnabled = networkEnabled;
    }

    /**
     * Stored as given; the parser passes minutes times 60,000 (for example "30m" becomes 1,800,000
     * ms), -1 for "unlimited", and the 900,000 ms default for a value that neither ends in "m" nor
     * is "unlimited".
     */
    public void setSessionLengthCap(long sessionLengthCap) {
        this.sessionLengthCap = sessionLengthCap;
    }

    public long getScreenshotInterval() {
        return screenshotInterval;
    }

    /**
     * Milliseconds; the parser reads seconds, clamps them to 0.5–5 and multiplies by 1000, so
     * "2.5" gives 2500 and "10" gives 5000, with 1000 for a non-numeric value.
     */
    public void setScreenshotInterval(long screenshotInterval) {
        this.screenshotInterval = screenshotInterval;
    }

    public void setShakeForFeedbackEnabled(boolean shakeForFeedbackEnabled) {
        this.shakeForFeedbackEnabled = shakeForFeedbackEnabled;
    }

    public void setFrontCameraVideoEnabled(boolean frontCameraVideoEnabled) {
        this.frontCameraVideoEnabled = frontCameraVideoEnabled;
    }

    public void setHideUserInputEnabled(boolean hideUserInputEnabled) {
        this.hideUserInputEnabled = hideUserInputEnabled;
    }

    public boolean isRecordOnBackgroundEnabled() {
        return recordOnBackgroundEnabled;
    }

    public void setRecordOnBackgroundEnabled(boolean recordOnBackgroundEnabled) {
        this.recordOnBackgroundEnabled = recordOnBackgroundEnabled;
    }

    public boolean isAnonymousEnabled() { return anonymousEnabled; }

    public void setAnonymousEnabled(boolean anonymousEnabled) { this.anonymousEnabled = anonymousEnabled; }

    public boolean isTesterEmailVerifyNeeded() {
        return testerEmailVerifyNeeded;
    }

    public void setTesterEmailVerifyNeeded(boolean testerEmailVerifyNeeded) {
        this.testerEmailVerifyNeeded = testerEmailVerifyNeeded;
    }

    public void setAnrEnabled(boolean anrEnabled) {
        this.anrEnabled = anrEnabled;
    }

    /**
     * Reports every field except videoScaling and frontCameraVideoEnabled.
     */
    @Override
    public String toString() {
        // The format placeholders and the argument list are matched by position, so a new field
        // must be added to both at the same place; fewer arguments than placeholders makes
        // String.format throw, and so would a boolean passed to a %d placeholder.
        return String.format(
                "Options{" +
                        "jpegQuality=%d" +
                        ", logcatEnabled=%b" +
                        ", memoryEnabled=%b" +
                        ", videoEnabled=%b" +
                        ", videoOnlyWifiEnabled=%b" +
                        ", dataOnlyWifiEnabled=%b" +
                        ", cpuEnabled=%b" +
                        ", phoneSignalEnabled=%b" +
                        ", gpsEnabled=%b" +
                        ", wifiEnabled=%b" +
                        ", microphoneEnabled=%b" +
                        ", batteryEnabled=%b" +
                        ", networkEnabled=%b" +
                        ", sessionLengthCap=%d" +
                        ",screenshotInterval=%d" +
                        ", shakeForFeedback=%b" +
                        ", hideUserInput=%b" +
                        ", recordOnBackground=%b" +
                        ", anonymousEnabled=%b" +
                        ", testerEmailVerifyNeeded=%b" +
                        ", anrEnabled=%b" +
                    ", recordAudioEnabled=%b}",
                jpegQuality, logcatEnabled, memoryEnabled, videoEnabled, videoOnlyWifiEnabled,
                dataOnlyWifiEnabled, cpuEnabled, phoneSignalEnabled, gpsEnabled, wifiEnabled,
                microphoneEnabled, batteryEnabled, networkEnabled, sessionLengthCap, screenshotInterval,
                shakeForFeedbackEnabled, hideUserInputEnabled, recordOnBackgroundEnabled,
                anonymousEnabled, testerEmailVerifyNeeded, anrEnabled, recordAudioEnabled
        );
    }
}
