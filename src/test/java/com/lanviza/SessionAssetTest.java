/*
 * Checks SessionAsset, built from a JSON string with project, build, tester, secret, endpoint and
 * options. Options saved to shared preferences from a build-3 asset replace the JSON options for
 * later build-3 assets, but not for build 4. Saved credentials are used only when the JSON tester
 * id is 0; a nonzero tester keeps the JSON's tester and secret.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionAssetTest {

    /**
     * Every asset uses the same application context, so what one asset saves to shared preferences
     * is seen by the assets built after it.
     */
    private static SessionAsset asset(int build, int tester, String options) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return new SessionAsset(context, "{\"project\":7,\"build\":" + build + ",\"tester\":" + tester
                + ",\"secret\":\"asset-secret\",\"serverEndpoint\":\"http://service.test/services/\",\"options\":\"" + options + "\"}");
    }

    @Test
    public void savedOptionsApplyToTheirBuildOnlyAndTesterZeroTakesTheSavedCredentials() throws Exception {
        SessionAsset build3 = asset(3, 5, "cpu");
        assertEquals("http://service.test/services/", build3.getServerEndpoint());
        build3.saveOptionsToSharedPreferences("gps,video");
        build3.saveCredentialsToSharedPreferences(9, "saved-secret");

        assertTrue(asset(3, 5, "cpu").hasOption("gps"));
        assertFalse(asset(3, 5, "cpu").hasOption("cpu"));
        assertEquals("memory", asset(4, 5, "memory").getOptions());

        SessionAsset withTester = asset(3, 5, "cpu");
        assertEquals(5, withTester.getTesterId());
        assertEquals("asset-secret", withTester.getSecret());
        SessionAsset noTester = asset(3, 0, "cpu");
        assertEquals(9, noTester.getTesterId());
        assertEquals("saved-secret", noTester.getSecret());
    }
}
