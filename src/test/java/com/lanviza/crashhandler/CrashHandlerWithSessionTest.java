/*
 * Runs a CrashHandler against a session started at the service, with an EventQueue holding one
 * unsent log event, then crashes a thread. It follows the crash through three steps. The report is
 * posted under the session token and the queued event is flushed. A stack-trace file named after
 * the token is left in the files directory. sendOldCrashes on that directory then posts the same
 * report again and deletes the file. The previously installed default handler still receives the
 * exception.
 */
package com.lanviza.crashhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.lanviza.AppStateProvider;
import com.lanviza.Event;
import com.lanviza.Session;
import com.lanviza.SessionAsset;
import com.lanviza.SessionFixture;
import com.lanviza.Strings;
import com.lanviza.net.RestClient;
import com.lanviza.queue.EventQueue;
import com.lanviza.stubs.ServiceStandIn;
import com.lanviza.utils.PrefixFilenameFilter;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CrashHandler as a caller with its own queue and state uses it, with a session.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerWithSessionTest {

    @Test
    public void aCrashIsSavedSentAndFlushedAndSendOldCrashesSendsAndDeletesTheSavedTrace() throws Exception {
        final ServiceStandIn service = new ServiceStandIn(SessionFixture.API_KEY, "");
        // The Session gets the token that startSessionAt obtained from the service, with the
        // service URL as its endpoint.
        final Session session = new Session(SessionFixture.startSessionAt(service), service.url());
        final Context context = RuntimeEnvironment.getApplication();
        final File filesDir = context.getFilesDir();

        EventQueue queue = new EventQueue();
        queue.setSession(session);
        queue.setRestClient(new RestClient(service.url()));
        // One log event is left in the queue without a flush; the wait below expects the crash
        // path to deliver it, making exactly one event under the token.
        queue.add(new Event(Event.EVENT_TYPE_LOG));
        AppStateProvider provider = new AppStateProvider() {
            public String filesDirPath() { return filesDir.getAbsolutePath(); }
            public Session session() { return session; }
            public SessionAsset sessionAsset() { return null; }
            public JSONObject deviceData() { return new JSONObject(); }
            public boolean hasAppCrashed() { return CrashHandler.hasAppCrashed(); }
        };
        SessionFixture.PlatformHandler platform = new SessionFixture.PlatformHandler();
        Thread.setDefaultUncaughtExceptionHandler(platform);
        CrashHandler handler = new CrashHandler(queue, provider, new RestClient(service.url()));
        handler.install();

        IllegalStateException crash = new IllegalStateException("caller's crash");
        SessionFixture.crashOnAThread(crash);

        assertSame(crash, platform.crash);
        SessionFixture.waitFor("the report and the flushed event", () ->
                service.requests(Strings.REST_METHOD_ADD_CRASHREPORT).size() == 1 && service.events(session.getToken()).size() == 1);
        ServiceStandIn.Request report = service.requests(Strings.REST_METHOD_ADD_CRASHREPORT).get(0);
        assertEquals(session.getToken(), report.params.get("sessionToken"));
        // Here the report's data is a JSON string whose message joins the exception class and its
        // message, while the anonymous form in the other test carries only the message.
        assertEquals("java.lang.IllegalStateException: caller's crash", new JSONObject(report.params.get("data")).getString("message"));
        // Saved traces are named lanviza-stacktrace., then the token, then a dot; the filter
        // matches only this session's files, and exactly one is expected.
        PrefixFilenameFilter traces = new PrefixFilenameFilter("lanviza-stacktrace." + session.getToken() + ".");
        assertEquals(1, filesDir.list(traces).length);

        // The second add-crashreport request must carry the same data string as the first, so the
        // saved file must hold the report exactly as it was first sent.
        handler.sendOldCrashes(filesDir.getAbsolutePath());
        SessionFixture.waitFor("the saved trace sent and deleted", () -> filesDir.list(traces).length == 0);
        assertEquals(report.params.get("data"), service.requests(Strings.REST_METHOD_ADD_CRASHREPORT).get(1).params.get("data"));
    }
}
