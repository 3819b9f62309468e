/*
 * Tests BackgroundUploader, which uploads event files left in the files directory and uses the
 * session asset for credentials and endpoint. The first test makes such files by beginning LanviZa
 * against an endpoint nothing answers. It then checks that the upload starts an offline session
 * with the asset's key, resumes it, sends an offline-mode meta event first and deletes the files.
 * The second test writes a file through an EventQueue in offline mode. It checks that when the
 * service refuses an expired build, the uploader reports an error and drops the files without
 * creating any session.
 */
package com.lanviza.queue;

import static com.lanviza.SessionFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.lanviza.AppStateProvider;
import com.lanviza.Event;
import com.lanviza.LanviZa;
import com.lanviza.Session;
import com.lanviza.SessionAsset;
import com.lanviza.SessionFixture;
import com.lanviza.Strings;
import com.lanviza.stubs.ServiceStandIn;
import com.lanviza.utils.PrefixFilenameFilter;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUploaderTest {

    /**
     * Offline event files start with lanviza-events.; the tests count only these.
     */
    private static final PrefixFilenameFilter EVENT_FILES = new PrefixFilenameFilter("lanviza-events.");

    private static BackgroundUploader uploader(Context context, ServiceStandIn service) throws Exception {
        final SessionAsset asset = new SessionAsset(context, service.sessionAssetJson());
        // The provider gives only the asset; session, files path and device data are null and no
        // crash is reported.
        return new BackgroundUploader(context, new JSONObject().put("deviceModel", "Robolectric"), new AppStateProvider() {
            public String filesDirPath() { return null; }
            public Session session() { return null; }
            public SessionAsset sessionAsset() { return asset; }
            public JSONObject deviceData() { return null; }
            public boolean hasAppCrashed() { return false; }
        });
    }

    @Test
    public void filesOfAnOfflineRunAreSentUnderANewOfflineSessionAndDeleted() throws Exception {
        // The system property points the SDK at an endpoint with no server, so begin cannot start
        // a session and the run writes its events to disk.
        System.setProperty("lanviza.serverEndpoint", SessionFixture.deadEndpoint());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanviZa.begin(activity, SessionFixture.API_KEY);
        File filesDir = activity.getFilesDir();
        waitFor("the offline run's file", () -> filesDir.list(EVENT_FILES).length > 0);

        ServiceStandIn service = new ServiceStandIn(SessionFixture.API_KEY, "");
        // The uploader can reach this service only through the asset JSON, whose serverEndpoint is
        // this service's URL.
        uploader(activity, service).start();
        waitFor("the upload", () -> filesDir.list(EVENT_FILES).length == 0);

        Map<String, String> start = service.requests(Strings.REST_METHOD_SESSION_START).get(0).params;
        // The start request carries the offline key, tester-project-build-secret from the asset,
        // instead of an API key; ServiceStandIn accepts either.
        assertEquals(ServiceStandIn.offlineKey(), start.get(Strings.TOKEN));
        assertEquals("1", start.get("isOffline"));
        // duration is the length of the offline run; it is only checked to be non-negative, since
        // its value depends on timing.
        assertTrue(Long.parseLong(start.get("duration")) >= 0);
        assertEquals(1, service.requests(Strings.REST_METHOD_SESSION_RESUME).size());
        List<JSONObject> events = service.events(service.sessionTokens().get(0));
        assertEquals(Event.META_TYPE_OFFLINE_MODE, events.get(0).getJSONObject("data").getInt("type"));
    }

    @Test
    public void anExpiredBuildDropsTheAnonymousFiles() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final File filesDir = activity.getFilesDir();
        EventQueue offline = new EventQueue();
        offline.setPersistentLocation(filesDir);
        offline.add(new Event(Event.EVENT_TYPE_NOP));
        offline.setOfflineMode();
        waitFor("an offline file", () -> filesDir.list(EVENT_FILES).length > 0);

        ServiceStandIn service = new ServiceStandIn(SessionFixture.API_KEY, "");
        // From now on ServiceStandIn answers every session start with code 101.
        service.expireBuild();
        final BackgroundUploader uploader = uploader(activity, service);
        uploader.start();
        // Waits until isError turns true; the file check below relies on the files being dropped
        // by then.
        waitFor("the refusal", uploader::isError);

        assertEquals(0, filesDir.list(EVENT_FILES).length);
        assertTrue(service.sessionTokens().isEmpty());
    }
}
