/*
 * Drives the GarageAlerts object that MainActivity registers on its web view the way the page's
 * script would. It first reads snapshots with the plain and the signed code, then schedules the
 * background job, has bad arguments refused and clears it, checking the pending job through the
 * JobScheduler shadow.
 */
package ru.lantanix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertSettingsTest {
  @Test public void mqttPageReadsAndSetsAlertsThroughGarageAlerts() throws Exception {
    MainActivity activity = MainActivityTest.launch().get();
    AlertSettings alerts = (AlertSettings) shadowOf((WebView) MainActivityTest.view(activity, 5))
        .getJavascriptInterface("GarageAlerts");
    // The last slot is null, and state must still return the snapshot exactly as written,
    // reserialised through JSONObject so that key order and number formatting match.
    String current = StandIn.readings("1,2,3,4,5,6,7,8,9,10,11,null");
    for (String code : new String[] { StandIn.get("code"), StandIn.get("signed") })
      assertEquals(new JSONObject(current).toString(), alerts.state(code));
    // A "gpv1:" prefix with no key hash after the code is refused, so state returns "".
    assertEquals("", alerts.state("gpv1:" + StandIn.get("code")));

    JobScheduler jobs = activity.getSystemService(JobScheduler.class);
    assertTrue(alerts.enable(StandIn.get("code"), "{\"0\":{\"max\":30}}", 60));
    // enable takes minutes and the job interval is in milliseconds, so 60 gives 3,600,000.
    assertEquals(60 * 60_000L, shadowOf(jobs).getPendingJob(WatchJob.ID).getIntervalMillis());
    // The rules JSON is cut off, so the parse throws and enable returns false.
    assertFalse(alerts.enable(StandIn.get("code"), "{\"0\":", 15));
    // Rules are valid but 20 minutes is refused, while 30 on the next line and 15 in WatchJobTest
    // are accepted.
    assertFalse(alerts.enable(StandIn.get("code"), "{\"0\":{\"max\":30}}", 20));
    assertTrue(alerts.enable(StandIn.get("code"), "{\"0\":{\"max\":30}}", 30));
    alerts.clear();
    assertNull(shadowOf(jobs).getPendingJob(WatchJob.ID));
  }
}
