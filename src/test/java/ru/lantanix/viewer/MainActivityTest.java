/*
 * Launches MainActivity from the manifest's launch intent and reaches its views by their index in
 * the first content child. It checks the built-in MQTT page, address entry and saving, the HTTP
 * auth challenge and the pinned-link HTTPS path. That path is checked against the readings and
 * properties that StandIn reads from target/stubs. Helpers chain: pinned calls launch, connect and
 * answer, and ask feeds a hand-built GET into the web view client's shouldInterceptRequest.
 */
package ru.lantanix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Starts the activity that the manifest names as the launcher. */
  static ActivityController<MainActivity> launch() {
    Context context = RuntimeEnvironment.getApplication();
    Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // Fails early if the manifest's launcher activity is not MainActivity, before any view lookups
    // rely on its layout.
    assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
    return Robolectric.buildActivity(MainActivity.class, start).setup();
  }

  static LinearLayout layout(MainActivity activity) {
    // MainActivity's whole UI is the first child of the content frame, and view indexes count
    // within it.
    return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** The views as MainActivity adds them: title, top button, address, connect, status, web. */
  static View view(MainActivity activity, int index) {
    return layout(activity).getChildAt(index);
  }

  static WebResourceRequest get(String url) {
    // Only the members the interceptor may read are filled, as a main-frame GET with no headers.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  static WebResourceResponse ask(MainActivity activity, String url) {
    WebView web = (WebView) view(activity, 5);
    // Calls the client directly, so no network or page load is involved, and the result is
    // whatever the app would serve for that URL.
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(url));
  }

  static String connect(MainActivity activity, String address) {
    // The top button reveals the address field and connect button, which start hidden (GONE).
    view(activity, 1).performClick();
    ((EditText) view(activity, 2)).setText(address);
    view(activity, 3).performClick();
    // The status text is read straight after the click, so it reflects only the synchronous part
    // of connecting.
    return ((TextView) view(activity, 4)).getText().toString();
  }

  @Test public void startsOnTheMqttPageAndSwitches() throws Exception {
    MainActivity activity = launch().get();
    WebView web = (WebView) view(activity, 5);
    // With no saved address the web view opens the built-in MQTT page, whose HTML is served by the
    // interceptor and calls GarageAlerts.state.
    assertEquals("https://garage.invalid/mqtt", shadowOf(web).getLastLoadedUrl());
    assertTrue(shadowOf(web).getJavascriptInterface("GarageAlerts") instanceof AlertSettings);
    WebResourceResponse page = ask(activity, "https://garage.invalid/mqtt");
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("GarageAlerts.state"));
    assertEquals(View.GONE, view(activity, 2).getVisibility());

    view(activity, 1).performClick();
    assertEquals(View.VISIBLE, view(activity, 2).getVisibility());
    // While the address form is shown the layout holds five children, so index 5 is absent until
    // the second click brings the web view back.
    assertEquals(5, layout(activity).getChildCount());
    view(activity, 1).performClick();
    assertEquals(View.GONE, view(activity, 3).getVisibility());
    assertEquals("https://garage.invalid/mqtt", shadowOf((WebView) view(activity, 5)).getLastLoadedUrl());
  }

  @Test public void plainAddressIsLoadedSavedAndShownAgain() {
    ActivityController<MainActivity> first = launch();
    // Surrounding spaces are trimmed. The status names only the host, while the loaded URL keeps
    // port 8443 and gains a trailing slash.
    assertEquals("HTTPS • garage.test", connect(first.get(), " https://garage.test:8443 "));
    assertEquals("https://garage.test:8443/", shadowOf((WebView) view(first.get(), 5)).getLastLoadedUrl());
    // Destroying the first activity and launching a new one checks that the address persists in
    // preferences.
    first.destroy();
    MainActivity next = launch().get();
    assertEquals("https://garage.test:8443/", ((EditText) view(next, 2)).getText().toString());

    // Plain http and an address with a path and query both give the same status, and each uses a
    // fresh activity.
    for (String bad : new String[] { "http://x", "https://h/p?q" })
      assertEquals("Проверьте HTTPS-адрес", connect(launch().get(), bad));
  }

  /**
   * Records which of proceed or cancel the client called, and with what credentials.
   */
  static class Handler extends HttpAuthHandler {
    String answer;
    @Override public void proceed(String user, String password) { answer = user + ":" + password; }
    @Override public void cancel() { answer = "cancel"; }
  }

  @Test public void onlyTheLantaNixChallengeOfTheHostAsksForThePassword() {
    MainActivity activity = launch().get();
    connect(activity, "https://garage.test/");
    WebView web = (WebView) view(activity, 5);
    Handler other = new Handler();
    // A realm other than LantaNix is cancelled at once, with no dialog.
    shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, other, "garage.test", "Other");
    assertEquals("cancel", other.answer);
    assertEquals(null, ShadowDialog.getLatestDialog());

    Handler lantanix = new Handler();
    shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, lantanix, "garage.test", "LantaNix");
    // The user name is fixed as "garage"; only the password comes from the dialog.
    answer("secret");
    assertEquals("garage:secret", lantanix.answer);
  }

  /** Types the password into the latest dialog and presses its positive button. */
  static void answer(String password) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) shadowOf(dialog).getView()).setText(password);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs work posted to the main looper by the button click, so the credentials reach the
    // handler before the caller checks.
    ShadowLooper.idleMainLooper();
  }

  /** Connects with a pinned link and answers the password dialog. */
  static MainActivity pinned(String link, String password) {
    MainActivity activity = launch().get();
    connect(activity, link);
    answer(password);
    return activity;
  }

  static String status(MainActivity activity) {
    return ((TextView) view(activity, 4)).getText().toString();
  }

  @Test public void pinnedLinkServesThePanelThroughPinned() throws Exception {
    // readings writes one snapshot line, so history can return at most one point.
    String link = StandIn.get("link"), current = StandIn.readings("1,2,3,4.5,5,6,7,8,9,10,11,12");
    MainActivity activity = pinned(link, StandIn.get("password"));
    WebResourceResponse page = ask(activity, "https://garage.invalid/");
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("/history?h="));
    assertEquals(current, new String(ask(activity, "https://garage.invalid/state").getData().readAllBytes(), "UTF-8"));
    assertEquals("Прямое HTTPS • сертификат проверен", status(activity));
    assertEquals(link, activity.getSharedPreferences("viewer", 0).getString("url", ""));
    // The snapshot starts with {"seen": (8 characters), so this extracts the seconds up to the
    // first comma.
    String seen = current.substring(8, current.indexOf(','));
    // Slot 3 holds 4.5, so 24 hours of history gives the single point [seen,4.5].
    assertEquals("[[" + seen + ",4.5]]",
        new String(ask(activity, "https://garage.invalid/history?h=24&i=3").getData().readAllBytes(), "UTF-8"));
    // Slots run from 0 to 11, and index 12 gets a 503.
    assertEquals(503, ask(activity, "https://garage.invalid/history?h=2&i=12").getStatusCode());
  }

  @Test public void pinnedLinkReportsPasswordCertificateAndLinkFaults() throws Exception {
    String link = StandIn.get("link");
    MainActivity wrong = pinned(link, "wrong");
    // A wrong password yields a 503 for the page and a status asking to check the HTTPS password.
    assertEquals(503, ask(wrong, "https://garage.invalid/state").getStatusCode());
    assertEquals("Проверьте пароль HTTPS", status(wrong));
    // The last 43 characters are the URL-safe Base64 of the 32-byte certificate hash without
    // padding. Replacing them keeps the link well-formed but makes the pin mismatch.
    MainActivity other = pinned(link.substring(0, link.length() - 43) + "A".repeat(43), StandIn.get("password"));
    ask(other, "https://garage.invalid/state");
    assertEquals("Ошибка TLS. Проверьте ссылку и сертификат.", status(other));
    // Dropping one character leaves a hash of the wrong length, reported as an incompletely copied
    // link before any request.
    assertEquals("Скопируйте полную ссылку, включая #gp3=", status(pinned(link.substring(0, link.length() - 1), "")));
  }
}
