// Stand-in for the host SDK's share model: what the page asks to share.
package com.bytedance.ug.sdk.luckycat.api.model;

import org.json.JSONObject;

public class ShareInfo {
    public String title;
    public String text;
    public String url;

    public static ShareInfo extract(JSONObject json) {
        ShareInfo info = new ShareInfo();
        if (json != null) {
            info.title = json.optString("title");
            info.text = json.optString("text");
            info.url = json.optString("url");
        }
        return info;
    }
}
