/*
 * Loads a one-line JSON asset giving project, build, tester, secret, server endpoint and options,
 * then overlays values saved in the app's private preferences file. Options saved for the same
 * build id win over the asset's, and a tester id of 0 is replaced by saved credentials. The two
 * save methods persist new values that later instances read back.
 */
package com.lanviza;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionAsset {

    private static final String SESSION_FILENAME = "lanviza_session.json";
    private static final String SHARED_PREFERENCES_FILE = "lanviza.preferences";

    private final SharedPreferences sharedPreferences;
    private final String assetString;
    private final int projectId;
    private final int buildId;
    private int testerId;
    private String secret;
    private final String serverEndpoint;
    private String options;

    /**
     * Only the first line of the asset is read, so the whole JSON object must sit on that line;
     * any later lines are ignored.
     */
    public static SessionAsset create(final Context context) throws IOException, JSONException {
        final InputStream is = context.getAssets().open(SESSION_FILENAME);
        final BufferedReader br = new BufferedReader(new InputStreamReader(is));
        final String assetString = br.readLine();
        br.close();

        return new SessionAsset(context, assetString);
    }

    public SessionAsset(final Context context, final String assetString) throws IOException, JSONException {
        // Assigned first because getOptionsFromSharedPreferences, called below, reads this field.
        sharedPreferences = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        this.assetString = assetString;
        final JSONObject json = new JSONObject(assetString);
        projectId = json.optInt("project", -1);
        buildId = json.optInt("build", -1);
        testerId = json.optInt("tester", -1);
        secret = json.optString("secret", "");
        serverEndpoint = json.optString("serverEndpoint", "");

        // Needs buildId already set. Example: saved buildId 42 with asset build 42 gives the saved
        // options; asset build 43 gives the asset's options. A missing build key yields -1, which
        // never matches.
        options = getOptionsFromSharedPreferences();
        if (options == null) {
            options = json.optString("options", "");
        }

        // Without a tester in the asset, use the saved credentials
        if (testerId == 0) {
            // Only a tester value of exactly 0 reaches here; an absent key yields -1 and keeps the
            // asset values. The saved tester id defaults to 0 and the saved secret to the asset's.
            SharedPreferences prefs = getSharedPreferences();
            testerId = prefs.getInt("testerId", 0);
            secret = prefs.getString("secret", secret);
        }
    }

    private String getOptionsFromSharedPreferences() {
        SharedPreferences preferences = getSharedPreferences();
        int sharedBuildId = preferences.getInt("buildId", -1);
        if (sharedBuildId != -1 && sharedBuildId == this.buildId) {
            return preferences.getString("options", null);
        }
        return null;
    }

    /**
     * Written synchronously with commit, but testerId and secret in this instance stay unchanged,
     * so the getters show the new values only in a later instance.
     */
    public void saveCredentialsToSharedPreferences(int testerId, String secret) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("testerId", testerId);
        editor.putString("secret", secret);
        editor.commit();
    }

    public void saveOptionsToSharedPreferences(String options) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("options", options);
        editor.putInt("buildId", this.buildId);
        editor.commit();
    }

    public String getOptions() {
        return options;
    }

    /**
     * Whole comma-separated entries are compared without trimming: with options "cpu, gps",
     * hasOption("cpu") is true but hasOption("gps") is false, since that entry is " gps".
     */
    public boolean hasOption(final String option) {
        final String[] options = getOptions().split(",");
        if (options != null) {
            for (final String o : options) {
                if (o.equals(option)) {
                    return true;
                }
            }
        }

        return false;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getBuildId() {
        return buildId;
    }

    public int getTesterId() { return testerId; }

    public String getSecret() { return secret; }

    public String getServerEndpoint() {
        return serverEndpoint;
    }

    @Override
    public String toString() {
        if(assetString != null) {
            return assetString;
        } else {
            return "[]";
        }
    }

    private SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }
}
