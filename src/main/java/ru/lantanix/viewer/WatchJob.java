/*
 * Periodically fetches a garage snapshot in the background and raises notifications when readings
 * change state. enable stores the code, rules, interval and a random generation in private
 * preferences and schedules a persisted periodic job. clear removes all of this and cancels the
 * job and every notification. Each run of onStartJob fetches on a worker thread and hands the
 * result to accept on the main thread. accept ignores results for a code or generation that is no
 * longer current, and compares the new flags with the stored ones to post or cancel notifications
 * for each slot.
 */
package ru.lantanix.viewer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.HashMap;

import org.json.JSONObject;

/** Periodic temperature checks through JobScheduler. */
public final class WatchJob extends JobService {
    static final String CHANNEL = "garage46";
    static final int ID = 4601;
    private WatchClient active;

    static SharedPreferences prefs(Context context){
        return context.getSharedPreferences("alerts46", MODE_PRIVATE);
    }

    /**
     * Synchronized with enable and accept so that a reset cannot interleave with storing new
     * settings or results.
     */
    static synchronized void clear(Context context){
        prefs(context).edit().clear().apply();
        context.getSystemService(JobScheduler.class).cancel(ID);
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    static synchronized boolean enable(Context context, String id, JSONObject rules, int minutes){
        // Only 15, 30 or 60 minutes are accepted; 15 is also the shortest period JobScheduler
        // allows.
        if(!WatchClient.valid(id) || rules.length() == 0 || minutes != 15 && minutes != 30 && minutes != 60) return false;
        // Clearing first wipes the old flags, seen time and offline state, so the new code starts
        // with no history.
        clear(context);
        prefs(context).edit().putString("key", id).putString("rules", rules.toString())
                .putInt("minutes", minutes).putString("generation", WatchClient.unique()).apply();
        try {
            JobInfo job = new JobInfo.Builder(ID, new ComponentName(context, WatchJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                    .setPeriodic(minutes * 60_000L).build();
            if(context.getSystemService(JobScheduler.class).schedule(job) ==
                    JobScheduler.RESULT_SUCCESS) return true;
        } catch (Exception ignored){}
        // If scheduling fails or throws, the stored settings are removed as well, so no
        // half-enabled state remains.
        clear(context);
        return false;
    }

    static NotificationManager channel(Context context){
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Called before every notification; recreating a channel that already exists has no
        // effect.
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "Температуры гаражей",
                NotificationManager.IMPORTANCE_HIGH));
        return notifications;
    }

    static void notify(Context context, int id, String title, String text){
        NotificationManager notifications = channel(context);
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notifications.notify(id, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(text)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(intent)
                .setAutoCancel(true).build());
    }

    static synchronized void accept(Context context, String id, JSONObject snapshot, String generation){
        SharedPreferences stored = prefs(context);
        // A null generation skips the generation check; a changed or cleared code always rejects
        // the result.
        if(!id.equals(stored.getString("key", "")) || generation != null &&
                !generation.equals(stored.getString("generation", ""))) return;
        try {
            long seen = System.currentTimeMillis() / 1000;
            HashMap<String, String> lines = new HashMap<>();
            String flags = snapshot == null ? null : Bounds.evaluate(snapshot,
                    new JSONObject(stored.getString("rules", "{}")), seen, lines);
            // A failed fetch or a null evaluation both count as offline; the warning is posted
            // only on the first offline result, not on every run.
            if(flags == null){
                if(!stored.getBoolean("offline", false)){
                    notify(context, 99, "cwbid • нет свежих данных", "Проверьте связь с сервером и ESP32");
                }
                stored.edit().putBoolean("offline", true).apply();
                return;
            }
            // A snapshot older than the last accepted one is ignored, so results arriving out of
            // order cannot roll the flags back.
            if(snapshot.getLong("seen") < stored.getLong("seen", 0)) return;
            context.getSystemService(NotificationManager.class).cancel(99);
            // Twelve slots, one character each; any slot whose character differs from the stored
            // one is handled, and its notification id is 100 plus the slot index.
            String previous = stored.getString("flags", "000000000000");
            for(int i = 0; i < 12; i++){
                char state = flags.charAt(i);
                if(state == previous.charAt(i)) continue;
                // A changed slot with no entry in lines has its notification removed; otherwise
                // the title follows the new state, with 'L' below and 'H' above the bound.
                if(!lines.containsKey(i + "")) context.getSystemService(NotificationManager.class).cancel(100 + i);
                else notify(context, 100 + i, state == 'L' ? "Ниже границы" : state == 'H' ? "Выше границы" :
                        state == '?' ? "Нет показаний" : "Снова в пределах", lines.get(i + "") +
                                (id.length() == 32 ? " • общий код" : ""));
            }
            // Written only after the loop completes; an exception anywhere leaves the previous
            // flags, so the next run compares against them again.
            stored.edit().putLong("seen", snapshot.getLong("seen")).putString("flags", flags)
                    .putBoolean("offline", false).apply();
        } catch(Exception ignored){}
    }

    @Override public boolean onStartJob(JobParameters parameters){
        SharedPreferences stored = prefs(this);
        String id = stored.getString("key", ""), generation = stored.getString("generation", "");
        if(!WatchClient.valid(id)) return false;
        // Each run gets its own client; the field marks which run is current so that late results
        // can be recognised.
        WatchClient client = active = new WatchClient();
        new Thread(() -> {
            JSONObject data = null;
            try { data = client.fetch(id); } catch (Exception ignored){}
            JSONObject finished = data;
            new Handler(getMainLooper()).post(() -> {
                // Drops the result if onStopJob ran or a newer run replaced this client, so
                // jobFinished is not called for a stopped job.
                if(active != client) return;
                active = null;
                accept(this, id, finished, generation);
                jobFinished(parameters, false);
            });
        }, "GarageCheck").start();
        // Returning true tells JobScheduler that work continues on the worker thread until
        // jobFinished.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters){
        WatchClient stopping = active;
        active = null;
        // Closing the socket may block, so stop runs on its own thread and not on the main thread.
        if(stopping != null) new Thread(stopping::stop).start();
        // Returning false asks JobScheduler not to retry this run; the periodic schedule still
        // applies.
        return false;
    }
}
