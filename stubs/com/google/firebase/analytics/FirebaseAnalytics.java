package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for Firebase Analytics. The real library (com.google.firebase:firebase-analytics)
 * starts without error but, lacking the project's Google config (google_app_id), turns measurement
 * off and drops every event, and it would upload to Google's servers otherwise. This stand-in
 * records, in this process, the events logged, and sends nothing.
 */
public class FirebaseAnalytics {

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String SEARCH_TERM = "search_term";
    }

    public static class Event {
        public static final String SEARCH = "search";
    }

    /** One logged event: its name and a copy of its parameters. */
    public static class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;

    private final List<LoggedEvent> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(new LoggedEvent(name, params != null ? new Bundle(params) : new Bundle()));
    }

    public void setUserProperty(String name, String value) {
    }

    /** The events recorded so far, oldest first. */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
