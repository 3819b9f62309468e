/*
 * Posts a report for a crash that has no session, as a URL-encoded form sent from its own thread;
 * CrashHandler starts this thread and waits for it with join. The target URL starts as a fixed
 * host. A session asset's server endpoint replaces it only when no RestClient was given, and a
 * given client's endpoint always wins. Project, build and tester ids are sent only when an asset
 * exists.
 */
package com.lanviza.crashhandler;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.SessionAsset;
import com.lanviza.Strings;
import com.lanviza.net.RestClient;
import com.lanviza.utils.StackTraceUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Sends anonymous crash report.
 * Runs in background as a separate thread.
 */
public class AnonymousCrashSenderThread extends Thread {

  private final Thread thread;
  private final Throwable throwable;
  private final SessionAsset sessionAsset;
  private final RestClient client;
  private final JSONObject deviceData;

  public AnonymousCrashSenderThread(Thread t, Throwable e, SessionAsset asset, JSONObject data) {
    this(t, e, asset, data, null);
  }

  public AnonymousCrashSenderThread(Thread t, Throwable e, SessionAsset asset, JSONObject data, RestClient client) {
    thread = t;
    throwable = e;
    sessionAsset = asset;
    deviceData = data;
    this.client = client;
  }

  @Override
  public void run() {
    try {

      String url = "https://app.lanviza.com/services/?method=" + Strings.REST_METHOD_ADD_ANONYMOUS_CRASH;
      if (this.client == null) {
        if (sessionAsset != null) {
          url = sessionAsset.getServerEndpoint() + "?method=" + Strings.REST_METHOD_ADD_ANONYMOUS_CRASH;
        }
      } else {
        url = this.client.endpoint + "?method=" + Strings.REST_METHOD_ADD_ANONYMOUS_CRASH;
      }

      Log.d(Config.TAG, "Sending crash to " + url);

      HttpClient httpclient = new DefaultHttpClient();
      HttpPost post = new HttpPost(url);

      List<NameValuePair> params = new ArrayList<NameValuePair>(16);
      if (sessionAsset != null) {
        params.add(new BasicNameValuePair("projectId", String.valueOf(sessionAsset.getProjectId())));
        params.add(new BasicNameValuePair("buildId", String.valueOf(sessionAsset.getBuildId())));
        params.add(new BasicNameValuePair("testerId", String.valueOf(sessionAsset.getTesterId())));
      }
      // Device data is left out when it is null or an empty JSON object.
      if (deviceData != null && deviceData.length() > 0) {
        params.add(new BasicNameValuePair("deviceData", deviceData.toString()));
      }
      // Whole seconds, not milliseconds; for example, 12,345 ms becomes 12.
      long ts = System.currentTimeMillis() / 1000;
      params.add(new BasicNameValuePair("timestamp", String.valueOf(ts)));
      params.add(new BasicNameValuePair("agentVersion", Config.BUILD));
      params.add(new BasicNameValuePair("message", throwable.getMessage()));
      // Sends the full flattened trace, while message above carries only the throwable's own
      // message.
      params.add(new BasicNameValuePair("stackTrace", StackTraceUtils.flattenStackTrace(throwable)));

      post.setEntity(new UrlEncodedFormEntity(params));
      // The response is neither read nor checked, so a server error looks the same as success.
      httpclient.execute(post);

    } catch (Exception t) {
      // Catching every Exception keeps a failed send from escaping run, so the caller's join
      // returns and crash handling goes on.
      Log.v(Config.TAG, "Exception within a crash, how unfortunate", t);
    }
  }
}
