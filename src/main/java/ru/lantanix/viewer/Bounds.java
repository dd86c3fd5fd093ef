/*
 * Turns a snapshot and the alert rules into one flag per slot for WatchJob.accept, and a line per
 * ruled slot naming it and its reading.
 */
package ru.lantanix.viewer;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Bounds {
    /**
     * Returns null when the snapshot lacks readings or is more than 1800 s older than seen; else
     * twelve chars: '0' no rule or within bounds, 'L' below min, 'H' above max, '?' no reading.
     */
    static String evaluate(JSONObject snapshot, JSONObject rules, long seen, Map<String, String> lines) throws Exception {
        if(!snapshot.has("seen") || !snapshot.has("t") || snapshot.getLong("seen") < seen - 1800) return null;
        JSONArray t = snapshot.getJSONArray("t");
        StringBuilder flags = new StringBuilder();
        for(int i = 0; i < 12; i++){
            JSONObject rule = rules.optJSONObject(i + "");
            char state = '0';
            if(rule != null){
                String name = "Датчик " + (i + 1) + ": ";
                if(t.isNull(i)){
                    state = '?';
                    lines.put(i + "", name + "нет показаний");
                } else {
                    double value = t.getDouble(i);
                    if(rule.has("min") && value < rule.getDouble("min")) state = 'L';
                    else if(rule.has("max") && value > rule.getDouble("max")) state = 'H';
                    lines.put(i + "", name + value + " °C");
                }
            }
            flags.append(state);
        }
        return flags.toString();
    }
}
