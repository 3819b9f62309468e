/*
 * Begins a LanviZa session on a plain Robolectric activity against a service that
 * SessionFixture.startService built from null, then checks that LanviZa.takeScreenshot leads to no
 * add-screenshot request.
 */
package com.lanviza;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanviza.stubs.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionWithoutOptionsTest {

    @Test
    public void aSessionTheServiceGaveNoOptionsTakesNoScreenshot() throws Exception {
        ServiceStandIn service = SessionFixture.startService(null);
        LanviZa.begin(Robolectric.buildActivity(Activity.class).setup().get(), SessionFixture.API_KEY);
        // Waiting for the session first matters: without it, an empty screenshot list could only
        // mean that no session had started yet.
        SessionFixture.waitForSession(service);

        LanviZa.takeScreenshot();
        assertTrue(service.requests(Strings.REST_METHOD_ADD_SCREENSHOT).isEmpty());
    }
}
