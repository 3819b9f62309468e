/*
 * Starts the SDK once with a key the service rejects. Across its tests it checks that no session,
 * session URL or event upload follows, and that user feedback is still sent, with a single-space
 * session token.
 */
package com.lanviza;

import static com.lanviza.SessionFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanviza.stubs.ServiceStandIn;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrongKeyTest {

    private static ServiceStandIn service;

    @Before
    public void beginOnceWithAWrongKey() throws Exception {
        if (service != null) {
            return;
        }
        service = SessionFixture.startService("cpu");
        LanviZa.begin(Robolectric.buildActivity(Activity.class).setup().get(), "wrong-key");
        // ServiceStandIn answers a key that is neither the API key nor the offline key with status
        // fail and code 1. The following 1.5 s sleep gives the SDK time to handle that answer
        // before the tests look.
        waitFor("the start answer", () -> !service.requests(Strings.REST_METHOD_SESSION_START).isEmpty());
        Thread.sleep(1500);
    }

    @Test
    public void aWrongKeyStartsNoSession() {
        LanviZa.takeScreenshot(); // does nothing without a session
        assertNull(LanviZa.getSessionUrl());
        assertTrue(service.sessionTokens().isEmpty());
        assertTrue(service.requests(Strings.REST_METHOD_ADD_EVENTS).isEmpty());
    }

    @Test
    public void feedbackBeforeASessionGoesWithABlankToken() throws Exception {
        LanviZa.sendUserFeedback("Before any session");
        waitFor("the feedback", () -> !service.requests(Strings.REST_METHOD_ADD_USER_FEEDBACK).isEmpty());
        ServiceStandIn.Request feedback = service.requests(Strings.REST_METHOD_ADD_USER_FEEDBACK).get(0);
        assertEquals(" ", feedback.params.get("sessionToken"));
        assertEquals("Before any session", feedback.params.get("text"));
    }
}
