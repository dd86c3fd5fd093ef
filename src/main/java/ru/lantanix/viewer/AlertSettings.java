/*
 * The JavaScript interface GarageAlerts of the MQTT page: fetches a snapshot for a code and turns
 * the background alerts on and off through WatchJob.
 */
package ru.lantanix.viewer;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public final class AlertSettings {
    private final Context context;

    AlertSettings(Context context){
        this.context = context;
    }

    /** The snapshot as JSON text, or "" for an invalid code or a failed fetch. */
    @JavascriptInterface public String state(String code){
        try { return new WatchClient().fetch(code).toString(); } catch (Exception e){ return ""; }
    }

    @JavascriptInterface public boolean enable(String code, String rules, int minutes){
        try { return WatchJob.enable(context, code, new JSONObject(rules), minutes); } catch (Exception e){ return false; }
    }

    @JavascriptInterface public void clear(){
        WatchJob.clear(context);
    }
}
