/*
 * Read-only view of one session's settings: which data sources to record, Wi-Fi and background
 * restrictions, and the capture numbers. OptionsImpl implements it and OptionsParser returns it.
 */
package com.lanviza.config;

/**
 * Read-only interface to check what the session should contain
 */
public interface Options {

    boolean isLogcatEnabled();

    boolean isCpuEnabled();

    boolean isGpsEnabled();

    boolean isWifiEnabled();

    boolean isBatteryEnabled();

    boolean isNetworkEnabled();

    boolean isMemoryEnabled();

    boolean isMicrophoneEnabled();

    boolean isRecordAudioEnabled();

    boolean isPhoneSignalEnabled();

    boolean isVideoEnabled();

    boolean isVideoOnlyWifiEnabled();

    boolean isDataOnlyWifiEnabled();

    boolean isShakeForFeedbackEnabled();

    boolean isFrontCameraVideoEnabled();

    boolean isHideUserInputEnabled();

    boolean isRecordOnBackgroundEnabled();

    boolean isAnonymousEnabled();

    boolean isTesterEmailVerifyNeeded();

    int getJpegQuality();

    float getVideoScaling();

    /**
     * Milliseconds between screenshots, from 500 to 5000 when set by the parser.
     */
    long getScreenshotInterval();

    /**
     * Milliseconds; -1 from the parser means no cap.
     */
    long getSessionLengthCap();

    boolean isAnrEnabled();
}
