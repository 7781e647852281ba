// Stand-in for the analytics SDK's client (com.valvavia.analytics.android.sdk.ValvaviaDataAPI):
// only the members the app calls. Until init() (called once the privacy policy is agreed) every
// call is ignored; after it, the settings are kept and each event is recorded in memory. Nothing
// is sent.
package com.valvavia.analytics.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ValvaviaDataAPI {
    private static final ValvaviaDataAPI INSTANCE = new ValvaviaDataAPI();

    private volatile Context context;
    private boolean debug;
    private String channel;
    private String pid;
    private String oaid;
    private String loginId;
    private final List<Event> events = new ArrayList<>();

    /** One recorded event: its name, category and label (null for custom reports), properties and the user it was sent for. */
    public static class Event {
        public final String name;
        public final String category;
        public final String label;
        public final JSONObject properties;
        public final String loginId;

        Event(String name, String category, String label, JSONObject properties, String loginId) {
            this.name = name;
            this.category = category;
            this.label = label;
            this.properties = properties;
            this.loginId = loginId;
        }
    }

    public static void init(Context context) {
        INSTANCE.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static ValvaviaDataAPI sharedInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return context != null;
    }

    public synchronized void setDebug(boolean debug) {
        if (isInitialized()) this.debug = debug;
    }

    public synchronized void setChannel(String channel) {
        if (isInitialized()) this.channel = channel;
    }

    public synchronized void setPID(String pid) {
        if (isInitialized()) this.pid = pid;
    }

    public synchronized void setOAID(String oaid) {
        if (isInitialized()) this.oaid = oaid;
    }

    public synchronized void login(String loginId) {
        if (isInitialized()) this.loginId = loginId;
    }

    public synchronized void logout() {
        if (isInitialized()) this.loginId = null;
    }

    public synchronized void customizeReport(String name, JSONObject properties) {
        record(name, null, null, properties == null ? new JSONObject() : properties);
    }

    /** A click or log event; jsonProps must be a JSON object. */
    public synchronized void onEvent(Activity activity, View view, String name, String category, String label, String jsonProps) {
        try {
            record(name, category, label, new JSONObject(jsonProps));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void record(String name, String category, String label, JSONObject properties) {
        if (isInitialized()) events.add(new Event(name, category, label, properties, loginId));
    }

    /** Back to the state before init(), with no events (for a test that starts the app afresh). */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.context = null;
            INSTANCE.debug = false;
            INSTANCE.channel = INSTANCE.pid = INSTANCE.oaid = INSTANCE.loginId = null;
            INSTANCE.events.clear();
        }
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized boolean isDebug() {
        return debug;
    }

    public synchronized String getChannel() {
        return channel;
    }

    public synchronized String getPID() {
        return pid;
    }

    public synchronized String getOAID() {
        return oaid;
    }

    public synchronized String getLoginId() {
        return loginId;
    }
}
