/*
 * Supplies the files directory path, current session and asset, device JSON, and a crash flag.
 */
package com.lanviza;

import org.json.JSONObject;

public interface AppStateProvider {

    /**
     * @return app files path
     */
    public String filesDirPath();

    public Session session();
    public SessionAsset sessionAsset();

    public JSONObject deviceData();
    
    public boolean hasAppCrashed();
}
