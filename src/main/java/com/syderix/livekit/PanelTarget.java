package com.syderix.livekit;

import android.net.Uri;

/** Which URLs the assistant may open in a panel during a call: the hosts the app already opens. */
public final class PanelTarget {
    private PanelTarget() {}

    /** https only, with a host, no user info and the default port, on assistant.example or code.example. */
    public static boolean allowed(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return "https".equals(uri.getScheme()) && host != null && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && (host.equals("assistant.example") || host.equals("code.example"));
    }
}
