/*
 * Points the SDK at a loopback port where nothing listens and begins it. It then expects events to
 * fall back to a file in the activity's files directory, named with the anonymous event prefix.
 * The first event in that file's events array must be a meta event of the offline-mode type. No
 * session URL is set, since no session started.
 */
package com.lanviza;

import static com.lanviza.SessionFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceDownTest {

    @Test
    public void withTheServiceDownEventsGoOfflineToFilesWithAnOfflineMetaEvent() throws Exception {
        // The property is set before begin so that the SDK takes the dead endpoint as its server.
        System.setProperty("lanviza.serverEndpoint", SessionFixture.deadEndpoint());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanviZa.begin(activity, SessionFixture.API_KEY);

        final File filesDir = activity.getFilesDir();
        waitFor("an offline event file", () -> filesDir.list(new PrefixFilenameFilter("lanviza-events.anonymous-")).length > 0);
        File file = filesDir.listFiles(new PrefixFilenameFilter("lanviza-events.anonymous-"))[0];
        JSONObject event = new JSONObject(FileUtils.readEntireFile(file)).getJSONArray("events").getJSONObject(0);
        assertEquals(Event.EVENT_TYPE_META, event.getInt("type"));
        assertEquals(Event.META_TYPE_OFFLINE_MODE, event.getJSONObject("data").getInt("type"));
        assertNull(LanviZa.getSessionUrl());
    }
}
