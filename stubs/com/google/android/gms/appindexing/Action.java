// Stand-in for Google App Indexing's Action: not the real library; a user action on a page, with
// its web and app URLs.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    final String type;
    final String title;
    final Uri webUrl;
    final Uri appUri;

    private Action(String type, String title, Uri webUrl, Uri appUri) {
        this.type = type;
        this.title = title;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action(type, title, webUrl, appUri);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Action)) return false;
        Action a = (Action) o;
        return type.equals(a.type) && title.equals(a.title) && String.valueOf(webUrl).equals(String.valueOf(a.webUrl))
                && String.valueOf(appUri).equals(String.valueOf(a.appUri));
    }

    @Override
    public int hashCode() {
        return (type + title + webUrl + appUri).hashCode();
    }
}
