/*
 * Drives an EventQueue that persists to a temp directory and sends through a RestClient on a local
 * service, along three paths. Events added before a session are written to disk as an anonymous
 * batch and go out under the session once it starts. Events added during a session are sent in
 * gzip JSON batches of at most 50, with a flush sending the rest. A batch whose send fails is
 * saved to disk and sent again.
 */
package com.lanviza.queue;

import static com.lanviza.SessionFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanviza.Event;
import com.lanviza.Session;
import com.lanviza.SessionFixture;
import com.lanviza.Strings;
import com.lanviza.net.RestClient;
import com.lanviza.stubs.ServiceStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The queue as LanviZaImpl joins it: the base endpoint until the session starts, then the
 * session's token and endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

    private ServiceStandIn service;
    private File dir;
    private EventQueue queue;

    @Before
    public void setUp() throws Exception {
        service = new ServiceStandIn(SessionFixture.API_KEY, "");
        dir = Files.createTempDirectory("events").toFile();
        queue = new EventQueue();
        queue.setPersistentLocation(dir);
        queue.setRestClient(new RestClient(service.url()));
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Repeats the SDK's steps at session start: the queue gets the session, updateFileNames runs
     * over the files already on disk, and a new RestClient is set.
     */
    private String startSession() throws Exception {
        String token = SessionFixture.startSessionAt(service);
        queue.setSession(new Session(token, service.url()));
        queue.updateFileNames();
        queue.setRestClient(new RestClient(service.url()));
        return token;
    }

    /**
     * Waits for at least count events, then sleeps 1.5 s and asserts exactly count, so a late
     * extra or duplicate batch fails the test instead of going unseen.
     */
    private void waitForEvents(final String token, final int count) throws Exception {
        waitFor(count + " events", () -> service.events(token).size() >= count);
        Thread.sleep(1500);
        assertEquals(count, service.events(token).size());
    }

    private static String unzip(byte[] gzip) throws Exception {
        // The \A delimiter makes Scanner return the whole decompressed stream as one token.
        return new Scanner(new GZIPInputStream(new ByteArrayInputStream(gzip))).useDelimiter("\\A").next();
    }

    @Test
    public void eventsQueuedBeforeTheSessionAreSentUnderItAfterItStarts() throws Exception {
        for (int i = 0; i < 3; i++) {
            queue.add(new Event(Event.EVENT_TYPE_LOG));
        }
        queue.flush();
        // Without a session, the flush writes the three events to one file whose name contains
        // .anonymous-, instead of sending them.
        waitFor("the anonymous batch on disk", () -> dir.list().length == 1 && dir.list()[0].contains(".anonymous-"));

        String token = startSession();
        queue.flush();
        waitForEvents(token, 3);
        assertEquals(0, dir.list().length);
    }

    @Test
    public void eventsGoInGzipJsonBatchesOfAtMostFiftyAndAFlushSendsTheRest() throws Exception {
        String token = startSession();
        for (int i = 0; i < 120; i++) {
            queue.add(new Event(Event.EVENT_TYPE_LOG));
        }
        // No flush yet: 120 events yield exactly 100 sent, two full batches of 50, and the last 20
        // stay queued until the flush below.
        waitForEvents(token, 100);

        queue.flush();
        waitForEvents(token, 120);
        for (ServiceStandIn.Request request : service.requests(Strings.REST_METHOD_ADD_EVENTS)) {
            assertTrue(new JSONObject(unzip(request.body)).getJSONArray("events").length() <= 50);
        }
    }

    @Test
    public void aFailedSendIsSavedToDiskAndResent() throws Exception {
        String token = startSession();
        // The next add-events request gets HTTP 500; the queue is expected to keep that batch and
        // send the same body again.
        service.failNext(Strings.REST_METHOD_ADD_EVENTS, 1);
        for (int i = 0; i < 5; i++) {
            queue.add(new Event(Event.EVENT_TYPE_LOG));
        }
        queue.flush();

        waitForEvents(token, 5);
        List<ServiceStandIn.Request> sent = service.requests(Strings.REST_METHOD_ADD_EVENTS);
        // Two requests in all: the refused one and its resend, with equal decompressed bodies. The
        // empty directory shows the saved copy was deleted after the resend.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).failed);
        assertEquals(unzip(sent.get(0).body), unzip(sent.get(1).body));
        assertEquals(0, dir.list().length);
    }
}
