// Stand-in for Google Play services' App Indexing action (served by no registry here).
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    public static final String TYPE_VIEW = "ViewAction";

    private final String text;

    private Action(String text) {
        this.text = text;
    }

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action(type + " " + title + " " + webUrl + " " + appUri);
    }

    @Override
    public String toString() {
        return text;
    }
}
