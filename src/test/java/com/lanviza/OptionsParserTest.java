/*
 * Checks OptionsParser's rules one option list at a time: defaults for unknown names, the
 * video-quality presets, clamping of the screenshot interval, the forms of session length, and how
 * wifi flags and repeated names combine. parse splits a comma-separated string and uses the
 * Robolectric application as context.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanviza.config.Options;
import com.lanviza.config.OptionsParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionsParserTest {

    private static Options parse(String options) {
        return new OptionsParser(RuntimeEnvironment.getApplication()).parseSessionOptions(options.split(","));
    }

    @Test
    public void optionsFollowTheirRules() {
        // An unrecognised name changes nothing, so every getter here returns its default.
        Options defaults = parse("no-such-option");
        assertEquals(80, defaults.getJpegQuality());
        assertEquals(1.0f, defaults.getVideoScaling(), 0);
        assertEquals(1000, defaults.getScreenshotInterval());
        // 15 minutes in milliseconds: 15 × 60 × 1000 = 900000.
        assertEquals(15 * 60 * 1000, defaults.getSessionLengthCap());
        assertFalse(defaults.isVideoEnabled());

        // Presets: one name sets both the JPEG quality and the scaling; without a context, no scaling.
        assertEquals(64, parse("video-quality=medium").getJpegQuality());
        assertEquals(0.5f, parse("video-quality=medium").getVideoScaling(), 0);
        assertEquals(32, parse("video-quality=low").getJpegQuality());
        assertEquals(1.0f, parse("video-quality=high").getVideoScaling(), 0);
        assertEquals(80, parse("video-quality=ultra").getJpegQuality());
        assertEquals(1.0f, new OptionsParser().parseSessionOptions(new String[]{"video-quality=low"}).getVideoScaling(), 0);

        // The screenshot interval is clamped to 0.5 .. 5 s.
        assertEquals(1500, parse("screenshot-interval=1.5").getScreenshotInterval());
        assertEquals(500, parse("screenshot-interval=0.2").getScreenshotInterval());
        assertEquals(5000, parse("screenshot-interval=10").getScreenshotInterval());
        // A value that is not a number falls back to the 1000 ms default rather than to a bound.
        assertEquals(1000, parse("screenshot-interval=fast").getScreenshotInterval());

        // Session length: minutes, unlimited (-1), or the default for anything else.
        assertEquals(30 * 60 * 1000, parse("session-length=30m").getSessionLengthCap());
        assertEquals(-1, parse("session-length=unlimited").getSessionLengthCap());
        // Without the m suffix the value is not taken as minutes, and the 15-minute default stays.
        assertEquals(15 * 60 * 1000, parse("session-length=30").getSessionLengthCap());

        // data-only-wifi implies video-only-wifi; video=wifi turns video on; the last repeat wins.
        Options wifi = parse("data-only-wifi,video=wifi,video-quality=low,video-quality=high");
        // Only data-only-wifi was given, yet video-only-wifi reads true.
        assertTrue(wifi.isVideoOnlyWifiEnabled());
        assertTrue(wifi.isDataOnlyWifiEnabled());
        assertTrue(wifi.isVideoEnabled());
        // Quality 80 shows that the later high preset replaced the earlier low one.
        assertEquals(80, wifi.getJpegQuality());
    }
}
