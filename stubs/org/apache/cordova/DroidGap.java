/*
 * Stand-in for Apache Cordova 2.x's DroidGap, which no package registry serves. It holds only the
 * members that MRTWActivity calls: integer properties, and loadUrl(url, time), which loads the url
 * in a real WebView and shows the "splashscreen" drawable in a dialog until the page has loaded or
 * time ms have passed.
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

public class DroidGap extends Activity {

  private final Map<String, Integer> integerProperties = new HashMap<String, Integer>();
  private Dialog splashDialog;

  public void setIntegerProperty(String name, int value) {
    integerProperties.put(name, value);
  }

  public void loadUrl(String url, int time) {
    WebView appView = new WebView(this);
    appView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String loadedUrl) {
        removeSplashScreen();
      }
    });
    setContentView(appView);

    Integer splash = integerProperties.get("splashscreen");
    if (splash != null) {
      ImageView image = new ImageView(this);
      image.setImageResource(splash);
      splashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
      splashDialog.setContentView(image);
      splashDialog.setCancelable(false);
      splashDialog.show();
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          removeSplashScreen();
        }
      }, time);
    }
    appView.loadUrl(url);
  }

  private void removeSplashScreen() {
    if (splashDialog != null && splashDialog.isShowing()) {
      splashDialog.dismiss();
    }
    splashDialog = null;
  }
}
