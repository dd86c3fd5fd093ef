/*
 * Covers the background alert path: scheduling and running WatchJob against the served readings,
 * Bounds.evaluate's per-slot flags and freshness cutoff, and WatchJob.accept's notifications.
 * Notification 103 carries bound changes and 99 carries missing data. Each accept call is tied to
 * the generation stored by enable, so calls with another generation or after clear post nothing.
 */
package ru.lantanix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WatchJobTest {
  /**
   * A single rule, on slot 3 (Датчик 4), with a minimum of 2.
   */
  static final String RULES = "{\"3\":{\"min\":2}}";
  /**
   * Twelve readings with slot 5 null. Slot 3 is 1.5, below the rule's minimum.
   */
  static final String T = "4.5,5.0,3.8,1.5,6.2,null,7.1,5.5,4.9,2.2,8.0,6.6";
  final Context context = RuntimeEnvironment.getApplication();

  Notification shown(int id) {
    return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
  }

  String text(int id) {
    Notification note = shown(id);
    return note.extras.getString(Notification.EXTRA_TITLE) + " | " + note.extras.getString(Notification.EXTRA_TEXT);
  }

  @Test public void backgroundCheckNotifiesASlotOutOfBounds() throws Exception {
    StandIn.readings(T);
    for (String code : new String[] { StandIn.get("code"), StandIn.get("signed") }) {
      assertTrue(WatchJob.enable(context, code, new JSONObject(RULES), 15));
      JobInfo job = shadowOf(context.getSystemService(JobScheduler.class)).getPendingJob(WatchJob.ID);
      assertEquals(15 * 60_000L, job.getIntervalMillis());
      WatchJob service = Robolectric.buildService(WatchJob.class).create().get();
      // true means the job continues off the main thread and must later report it is finished.
      assertTrue(service.onStartJob(new JobParameters(null, "", WatchJob.ID, new PersistableBundle(),
          null, null, 0, false, false, false, null, null, null)));
      // Polls for up to 600 × 50 ms = 30 s, idling the main looper so posted work can run.
      for (int i = 0; i < 600 && !shadowOf(service).getIsJobFinished(); i++) {
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
      }
      // A plain code is 32 hex characters, and only with it does the text end with " • общий код";
      // the signed code is longer.
      assertEquals("Ниже границы | Датчик 4: 1.5 °C" + (code.length() == 32 ? " • общий код" : ""), text(103));
      assertNull(shown(99));
    }
  }

  @Test public void boundsFlagEachSlot() throws Exception {
    long now = System.currentTimeMillis() / 1000;
    JSONObject snapshot = new JSONObject("{\"seen\":" + now + ",\"t\":[" + T + "]}");
    JSONObject rules = new JSONObject("{\"0\":{\"min\":5},\"1\":{\"max\":4},\"2\":{\"min\":3,\"max\":4},\"5\":{\"max\":9}}");
    HashMap<String, String> lines = new HashMap<>();
    // Slot 0 is 4.5 < 5, giving L, and slot 1 is 5.0 > 4, giving H. Slot 2 is 3.8, within 3..4, so
    // 0, and slot 5 is null with a rule, so ?; unruled slots are 0.
    assertEquals("LH000?000000", Bounds.evaluate(snapshot, rules, now, lines));
    assertEquals("Датчик 1: 4.5 °C", lines.get("0"));
    assertEquals("Датчик 3: 3.8 °C", lines.get("2"));
    // Only the four ruled slots get a line, including the null slot.
    assertEquals(4, lines.size());
    // A snapshot exactly 1800 s old still counts, and one second more gives null.
    assertEquals("LH000?000000", Bounds.evaluate(snapshot, rules, now + 1800, new HashMap<>()));
    assertNull(Bounds.evaluate(snapshot, rules, now + 1801, new HashMap<>()));
    assertNull(Bounds.evaluate(new JSONObject("{\"seen\":" + now + "}"), rules, now, new HashMap<>()));
  }

  @Test public void acceptPostsChangesOnlyForTheCurrentCode() throws Exception {
    String code = StandIn.get("code");
    long now = System.currentTimeMillis() / 1000;
    WatchJob.enable(context, code, new JSONObject(RULES), 30);
    String generation = WatchJob.prefs(context).getString("generation", "");
    WatchJob.accept(context, code, null, generation);
    // A null snapshot with the current generation posts the no-data notification 99.
    assertEquals("cwbid • нет свежих данных | Проверьте связь с сервером и ESP32", text(99));
    context.getSystemService(NotificationManager.class).cancel(99);
    WatchJob.accept(context, code, null, generation);
    // A second null is no change, so nothing is posted again after the cancel.
    assertNull(shown(99));

    WatchJob.accept(context, code, new JSONObject("{\"seen\":" + now + ",\"t\":[" + T + "]}"), generation);
    assertEquals("Ниже границы | Датчик 4: 1.5 °C • общий код", text(103));
    WatchJob.accept(context, code, new JSONObject("{\"seen\":" + (now - 60) + ",\"t\":[1,1,1,3,1,1,1,1,1,1,1,1]}"), generation);
    // A snapshot 60 s older than the last accepted one is ignored, so notification 103 keeps its
    // text.
    assertEquals("Ниже границы | Датчик 4: 1.5 °C • общий код", text(103));
    WatchJob.accept(context, code, new JSONObject("{\"seen\":" + now + ",\"t\":[1,1,1,3,1,1,1,1,1,1,1,1]}"), "other");
    // A generation that does not match the stored one is ignored even with fresh readings.
    assertEquals("Ниже границы | Датчик 4: 1.5 °C • общий код", text(103));
    WatchJob.accept(context, code, new JSONObject("{\"seen\":" + now + ",\"t\":[1,1,1,3,1,1,1,1,1,1,1,1]}"), generation);
    // 3 is no longer below 2, so the flag change posts the back-in-range title, with the value
    // printed as the double 3.0.
    assertEquals("Снова в пределах | Датчик 4: 3.0 °C • общий код", text(103));

    WatchJob.clear(context);
    WatchJob.accept(context, code, null, null);
    // After clear, accept posts nothing, even for missing data.
    assertNull(shown(99));
  }
}
