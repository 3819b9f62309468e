/*
 * Begins a session whose options set a session length of zero minutes, and expects its first meta
 * event to be the session-capped kind. After the cap the event count must not grow, even though
 * log capture is on, the app logs a full batch and three seconds pass.
 */
package com.lanviza;

import static com.lanviza.SessionFixture.eventsOfType;
import static com.lanviza.SessionFixture.waitForTypes;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lanviza.stubs.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionLengthCapTest {

    @Test
    public void aZeroLengthCapEndsTheSessionAtOnceAndMutesTheQueue() throws Exception {
        ServiceStandIn service = SessionFixture.startService("logcat,memory,session-length=0m");
        LanviZa.begin(Robolectric.buildActivity(Activity.class).setup().get(), SessionFixture.API_KEY);
        String token = SessionFixture.waitForSession(service);

        waitForTypes(service, token, 0, Event.EVENT_TYPE_META);
        assertEquals(Event.META_TYPE_SESSION_CAPPED,
                eventsOfType(service, token, Event.EVENT_TYPE_META, 0).get(0).getJSONObject("data").getInt("type"));

        // The count taken here is the baseline; any event the queue sent after the cap would raise
        // it.
        int sent = service.events(token).size();
        SessionFixture.logABatch();
        Thread.sleep(3000);
        assertEquals("events after the cap", sent, service.events(token).size());
    }
}
