/*
 * Fetches a JSON document from the update_url string resource on a background thread and compares
 * its versionCode with the installed app's. Only a strictly newer version produces a message,
 * passed to the status sink on the UI thread. An older or equal version, a network failure or bad
 * JSON is only logged or ignored.
 */
package com.example.fireworkjumptv;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * 静默检查更新：从 update_url 取 {"versionCode":…, "versionName":…}，
 * 比已安装的新才提示；没有新版本或连不上都不打扰用户。
 */
public class UpdateChecker {

    public interface StatusSink {
        void onStatus(String message);
    }

    private final Activity activity;
    /**
     * Volatile because it is set from the caller's thread and read when the UI-thread message
     * runs.
     */
    private volatile StatusSink sink;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void setStatusSink(StatusSink sink) {
        this.sink = sink;
    }

    public void checkSilently() {
        final String url = activity.getString(R.string.update_url);
        // Runs on a new thread because Android forbids network access on the main thread.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    // 3-second connect and read timeouts keep a dead server from holding the
                    // thread for long.
                    c.setConnectTimeout(3000);
                    c.setReadTimeout(3000);
                    String body;
                    try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
                        // The \A delimiter makes the whole stream a single token, so next()
                        // returns the full body. An empty body throws and ends in the catch below.
                        body = in.useDelimiter("\\A").next();
                    } finally {
                        c.disconnect();
                    }
                    JSONObject latest = new JSONObject(body);
                    int installed = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionCode;
                    // An equal or older version returns without any message.
                    if (latest.getInt("versionCode") <= installed) return;
                    final String message = "发现新版本 " + latest.getString("versionName");
                    // The sink is called on the UI thread so it can update views.
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            sink.onStatus(message);
                        }
                    });
                } catch (Exception e) {
                    // Any failure, including JSON without versionCode or versionName, is only
                    // logged.
                    Log.i("UpdateChecker", "检查更新失败：" + e);
                }
            }
        }, "update-check").start();
    }
}
