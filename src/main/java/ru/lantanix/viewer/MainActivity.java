/*
 * Shows either a bundled MQTT page or a garage server's web panel in a WebView that is rebuilt on
 * each switch. On start it opens the MQTT page, and the top button toggles between it and the
 * direct HTTPS form. connect() sends the typed text one of two ways: a plain HTTPS load, or, for
 * links carrying a #gp3= fingerprint, a Pinned client whose responses reach the WebView through
 * request interception. The fields layout, web, status and prefs are shared by every path, and
 * each path destroys the previous WebView before adding a new one.
 */
package ru.lantanix.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.URI;

import javax.net.ssl.SSLException;

public class MainActivity extends Activity {
  /**
   * LOCAL uses the reserved .invalid domain, which never resolves, so pages loaded under it get
   * only what shouldInterceptRequest hands back.
   */
  private static final String LOCAL = "https://garage.invalid";
  private SharedPreferences prefs;
  private LinearLayout layout;
  private EditText address;
  private TextView status;
  private WebView web;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // FLAG_SECURE blocks screenshots and hides the content in the recent-apps preview.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    prefs = getSharedPreferences("viewer", MODE_PRIVATE);
    layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    TextView title = new TextView(this);
    title.setText("LantaNix   /   Просмотр     •     xvnol");
    title.setTextSize(15);
    title.setTextColor(0xff54ceff);
    title.setPadding(24, 12, 10, 8);
    layout.addView(title);
    Button transport = new Button(this);
    transport.setText("MQTT  /  Прямой HTTPS");
    layout.addView(transport);
    address = new EditText(this);
    address.setSingleLine(true);
    address.setHint("Ссылка из Server 3/4 или адрес HTTPS");
    // The field starts with the last saved address, or empty on first launch.
    address.setText(prefs.getString("url", ""));
    layout.addView(address);
    Button connect = new Button(this);
    connect.setText("Подключиться / обновить");
    layout.addView(connect);
    status = new TextView(this);
    layout.addView(status);
    setContentView(layout);
    connect.setOnClickListener(v -> connect());
    // Hides the direct-HTTPS controls and replaces any current WebView with one that serves the
    // bundled mqtt.html asset.
    Runnable showMqtt = () -> {
      address.setVisibility(View.GONE);
      connect.setVisibility(View.GONE);
      status.setVisibility(View.GONE);
      if (web != null) {
        layout.removeView(web);
        web.destroy();
      }
      web = new WebView(MainActivity.this);
      // Height 0 with weight 1 lets the WebView fill the space under the controls.
      layout.addView(web,
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
      WebSettings settings = web.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      web.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
            WebResourceRequest request) {
          // Returning true cancels every navigation, so links in the page cannot move the view
          // elsewhere.
          return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
            WebResourceRequest request) {
          // Only the exact LOCAL + "/mqtt" URL is served from assets; any other request passing
          // through here, or a failed asset open, gets an empty text response instead of a network
          // load.
          try {
            if (request.getUrl().toString().equals(LOCAL + "/mqtt"))
              return new WebResourceResponse("text/html", "UTF-8",
                  getAssets().open("mqtt.html"));
          } catch (Exception ignored) {
          }
          return new WebResourceResponse("text/plain", "UTF-8",
              new ByteArrayInputStream(new byte[0]));
        }
      });
      // The page's scripts reach the AlertSettings object under the name GarageAlerts; it is added
      // before loadUrl so it exists when the page runs.
      web.addJavascriptInterface(new AlertSettings(this), "GarageAlerts");
      web.loadUrl(LOCAL + "/mqtt");
    };
    transport.setOnClickListener(v -> {
      // Address visibility marks the mode: visible means the HTTPS form is showing, so a press
      // switches to MQTT; otherwise the MQTT WebView is destroyed and web is set to null so later
      // code sees no live view.
      if (address.getVisibility() == View.VISIBLE) {
        showMqtt.run();
      } else {
        if (web != null) {
          layout.removeView(web);
          web.destroy();
          web = null;
        }
        address.setVisibility(View.VISIBLE);
        connect.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);
        status.setText("Для возврата к MQTT нажмите верхнюю кнопку");
      }
    });
    showMqtt.run();
  }

  private void connect() {
    String value = address.getText().toString().trim();
    if (value.contains("#gp3=")) {
      EditText password = new EditText(this);
      password.setInputType(
          InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      new AlertDialog.Builder(this).setTitle("Отдельный пароль HTTPS")
          .setView(password).setMessage(
              "Используйте только ссылку со своего телефона в гараже.")
          .setPositiveButton("Войти", (d, i) -> {
            try {
              // Pinned throws on a malformed link, so any parse failure lands in the catch and
              // asks for the full link including the fragment.
              show(value, new Pinned(value, password.getText().toString()));
            } catch (Exception e) {
              status.setText(
                  "Скопируйте полную ссылку, включая #gp3=");
            }
          }).setNegativeButton("Отмена", null).show();
    } else {
      try {
        URI base = new URI(value);
        if (!"https".equals(base.getScheme())
            || base.getHost() == null || base.getUserInfo() != null
            || base.getQuery() != null || base.getFragment() != null
            || !base.getPath().matches("/?")) throw new Exception();
        show("https://" + base.getRawAuthority() + "/", null);
      } catch (Exception e) {
        status.setText("Проверьте HTTPS-адрес");
      }
    }
  }

  /**
   * With direct null, WebView loads the server URL itself and HTTP auth is answered from a dialog;
   * with a Pinned client, index.html is served under LOCAL and its /state and /history requests
   * are fetched through the pinned socket, with caching off so reloads fetch fresh data.
   */
  private void show(String url, Pinned direct) {
    if (web != null) {
      layout.removeView(web);
      web.destroy();
    }
    web = new WebView(this);
    layout.addView(web,
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    String host = Uri.parse(url).getHost();
    status.setText(direct == null ? "HTTPS • " + host
        : "Прямое соединение • проверка");
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView v,
          WebResourceRequest request) {
        return true;
      }
      @Override
      public void onReceivedHttpAuthRequest(WebView v,
          HttpAuthHandler handler, String authHost, String realm) {
        // Credentials are offered only to the current view, for the exact loaded host and realm
        // LantaNix; in pinned mode requests are intercepted, so any challenge is cancelled.
        if (direct != null || v != web || !host.equalsIgnoreCase(authHost)
            || !"LantaNix".equals(realm)) {
          handler.cancel();
          return;
        }
        EditText password = new EditText(MainActivity.this);
        password.setInputType(
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The user name is fixed to garage, and every way of dismissing the dialog cancels the
        // handler so the request does not stay pending.
        new AlertDialog.Builder(MainActivity.this)
            .setTitle("Пароль просмотра • " + authHost).setView(password)
            .setPositiveButton("Войти", (d, i) ->
                handler.proceed("garage", password.getText().toString()))
            .setNegativeButton("Отмена", (d, i) -> handler.cancel())
            .setOnCancelListener(d -> handler.cancel()).show();
      }
      // shouldInterceptRequest runs off the UI thread, so updates are posted to it and dropped
      // when owner is no longer the current web, keeping a replaced view from overwriting a newer
      // status.
      private void info(WebView owner, String text) {
        runOnUiThread(() -> {
          if (owner == web) status.setText(text);
        });
      }
      // A 503 with an empty body answers every refused or failed intercepted request.
      private WebResourceResponse error() {
        return new WebResourceResponse("text/plain", "utf-8", 503,
            "Unavailable", null, new ByteArrayInputStream(new byte[0]));
      }
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView owner,
          WebResourceRequest request) {
        // Returning null in plain mode lets WebView load the request from the network itself.
        if (direct == null) return null;
        String local = request.getUrl().toString();
        if (!local.startsWith(LOCAL + "/")
            || !"GET".equals(request.getMethod())) return error();
        String path = local.substring(LOCAL.length());
        try {
          if ("/".equals(path)) {
            return new WebResourceResponse("text/html", "UTF-8",
              getAssets().open("index.html"));
          }
          // Apart from the page itself only /state and /history queries reach the server, and
          // Pinned.read checks the exact query form again.
          if (!path.equals("/state") && !path.startsWith("/history?"))
            return error();
          byte[] body = direct.read(path);
          // A served /state confirms the pinned link works, so that is when it is saved and the
          // status updated; history reads change neither.
          if (path.equals("/state")) {
            info(owner, "Прямое HTTPS • сертификат проверен");
            prefs.edit().putString("url", url).apply();
          }
          return new WebResourceResponse("application/json", "UTF-8",
              new ByteArrayInputStream(body));
        } catch (SecurityException e) {
          info(owner, "Проверьте пароль HTTPS");
        } catch (SSLException e) {
          info(owner, "Ошибка TLS. Проверьте ссылку и сертификат.");
        } catch (Exception e) {
          info(owner, "Нет ответа. Проверьте сеть, адрес и порт 8443.");
        }
        return error();
      }
    });
    // Plain addresses are saved as soon as they pass validation; pinned links wait for the first
    // served /state.
    if (direct == null) prefs.edit().putString("url", url).apply();
    web.loadUrl(direct != null ? LOCAL + "/" : url);
  }

  @Override
  protected void onDestroy() {
    // The WebView is detached and destroyed before the activity goes away so its resources are
    // released.
    if (web != null) {
      layout.removeView(web);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }
}
