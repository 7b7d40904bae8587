/*
 * Serves the page's app-download bridge methods on top of the system DownloadManager. handle
 * dispatches on the method name and always answers through answer, which wraps a code, a message
 * and data for sendCallbackMsg. Enqueued downloads are recorded by URL with their id and package,
 * and all later lookups, task listings and completion events go through that map. The first
 * subscribe registers a completion receiver, and each completion broadcast for a subscribed URL is
 * turned into a luckycatDownloadAppAdFinish event carrying the download's current status.
 */
package com.tt.pedometer.game;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App download methods of the bridge, backed by the system DownloadManager. Only the downloads
 * started through this handler are known to it; they are keyed by download_url.
 */
public final class AppDownloadHandler implements JsMethodHandler {
    private static final String TAG = "AppDownloadHandler";

    private final Context context;
    private final JsMessageSender sender;
    /**
     * Keyed by download_url. A second download with the same URL replaces the entry, so only the
     * latest id stays known.
     */
    private final Map<String, Download> downloads = new HashMap<>();
    private final Set<String> subscribed = new HashSet<>();
    /**
     * Created on the first subscribe and reused after that.
     */
    private BroadcastReceiver completeReceiver;

    public AppDownloadHandler(Context context, JsMessageSender sender) {
        this.context = context.getApplicationContext();
        this.sender = sender;
    }

    @Override
    public boolean handle(JsRequest request, JSONObject param) {
        String callbackId = request.callbackId;
        // A null parameter object becomes empty, so every optString below yields "".
        JSONObject p = param == null ? new JSONObject() : param;
        String url = p.optString("download_url", "");
        JSONObject data = new JSONObject();
        try {
            switch (request.methodName) {
                case "luckycatDownloadAppAd":
                    if (TextUtils.isEmpty(url)) {
                        answer(callbackId, 0, "download_url empty", null);
                        break;
                    }
                    String pkg = p.optString("pkg_name", "");
                    String name = p.optString("app_name", "");
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    req.setTitle(name);
                    req.setDescription(pkg);
                    // The id from enqueue is recorded so that task lists and completion broadcasts
                    // can be mapped back to this URL.
                    long id = downloadManager().enqueue(req);
                    downloads.put(url, new Download(id, pkg));
                    // put returns the same object, so the data sent is {"download_id": id}.
                    answer(callbackId, 1, "success", data.put("download_id", id));
                    break;
                case "luckycatCancelDownloadAppAd":
                    Download download = downloads.remove(url);
                    if (download == null) {
                        answer(callbackId, 0, "unknown download_url", null);
                        break;
                    }
                    downloadManager().remove(download.id);
                    answer(callbackId, 1, "success", null);
                    break;
                case "luckycatGetDownloadingTask":
                    // The status constants are bit flags: RUNNING (2) | PENDING (1) = 3 selects
                    // both states.
                    int running = DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PENDING;
                    answer(callbackId, 1, "success", data.put("tasks", queryTasks(running)));
                    break;
                case "luckycatGetDownloadPauseTask":
                    answer(callbackId, 1, "success", data.put("tasks", queryTasks(DownloadManager.STATUS_PAUSED)));
                    break;
                case "luckycatGetInstallStatus":
                    // install_status is 1 when the package manager knows the package, else 0.
                    answer(callbackId, 1, "success", data.put("install_status", AppUtils.isAppInstalled(p.optString("pkg_name", "")) ? 1 : 0));
                    break;
                case "luckycatSubscribeAppAd":
                    // Subscribing is per URL, and the receiver is registered only once however
                    // many URLs subscribe.
                    subscribed.add(url);
                    registerReceiver();
                    answer(callbackId, 1, "success", null);
                    break;
                case "luckycatUnSubscribeAppAd":
                    subscribed.remove(url);
                    answer(callbackId, 1, "success", null);
                    break;
                default:
                    // An unknown method name sends no answer at all.
                    break;
            }
        } catch (Throwable t) {
            PedometerLog.print(TAG, request.methodName + " failed: " + t);
            answer(callbackId, 0, t.toString(), null);
        }
        // Returns false for every method, answered or not.
        return false;
    }

    private void answer(String callbackId, int code, String message, JSONObject data) {
        // Without a callback id nothing is sent, not even an error.
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("message", message);
            // The page always gets a data object, empty when the caller passed none.
            result.put("data", data == null ? new JSONObject() : data);
        } catch (JSONException e) {
        }
        sender.sendCallbackMsg(callbackId, result);
    }

    private DownloadManager downloadManager() {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The known downloads the query returns whose status is in statusMask. */
    private JSONArray queryTasks(int statusMask) throws JSONException {
        JSONArray tasks = new JSONArray();
        Cursor cursor = downloadManager().query(new DownloadManager.Query().setFilterByStatus(statusMask));
        if (cursor == null) {
            return tasks;
        }
        try {
            int idColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
            int statusColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            while (cursor.moveToNext()) {
                // Rows for downloads not in the map have no URL and are skipped, so only downloads
                // started here are listed.
                String url = urlOf(cursor.getLong(idColumn));
                int status = cursor.getInt(statusColumn);
                // The status is checked again because not every DownloadManager applies the filter.
                if (url != null && (status & statusMask) != 0) {
                    tasks.put(task(url, status));
                }
            }
        } finally {
            cursor.close();
        }
        return tasks;
    }

    private int queryStatus(long id) {
        Cursor cursor = downloadManager().query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            // 0 means no row was found; no download status has that value.
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) : 0;
        } finally {
            cursor.close();
        }
    }

    private JSONObject task(String url, int status) throws JSONException {
        JSONObject task = new JSONObject();
        task.put("download_url", url);
        // Callers pass only URLs found through urlOf, so the map lookup here has an entry.
        task.put("pkg_name", downloads.get(url).pkg);
        task.put("status", status);
        return task;
    }

    /**
     * A linear search over the map, matching on the stored download id.
     */
    private String urlOf(long id) {
        for (Map.Entry<String, Download> entry : downloads.entrySet()) {
            if (entry.getValue().id == id) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void registerReceiver() {
        if (completeReceiver != null) {
            return;
        }
        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The id is -1 when the broadcast carries no download id extra.
                onDownloadComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 the receiver is registered with RECEIVER_EXPORTED, so the system's
        // completion broadcast can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(completeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(completeReceiver, filter);
        }
    }

    private void onDownloadComplete(long id) {
        String url = urlOf(id);
        // Only downloads started here whose URL is still subscribed produce an event, so
        // unsubscribing silences a URL.
        if (url == null || !subscribed.contains(url)) {
            return;
        }
        JSONObject event = new JSONObject();
        try {
            event.put("code", 1);
            // The status is queried when the broadcast arrives; after PageConsole sets status 8
            // and broadcasts, the event's data.status is 8.
            event.put("data", task(url, queryStatus(id)));
        } catch (JSONException e) {
        }
        sender.sendEventMsg("luckycatDownloadAppAdFinish", event);
    }

    private static final class Download {
        final long id;
        final String pkg;

        Download(long id, String pkg) {
            this.id = id;
            this.pkg = pkg;
        }
    }
}
