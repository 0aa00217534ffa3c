/*
 * Launches MRTWActivity under Robolectric and checks what the user sees at start: a loading toast,
 * then a splash dialog drawn from R.drawable.splash that stays up for exactly 5000 ms of
 * main-looper time, then a WebView loading the index page bundled in the app's assets.
 */
package org.synotro.mrtw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MRTWActivityTest {

  @Test
  public void startShowsLoadingAndTheSplashForUpTo5000msAndLoadsTheShippedPage() throws Exception {
    MRTWActivity activity = Robolectric.buildActivity(MRTWActivity.class).setup().get();

    assertTrue(ShadowToast.showedToast("Loading...."));
    Dialog splash = ShadowDialog.getLatestDialog();
    assertTrue(splash.isShowing());
    ImageView image = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());
    // Looper time only moves when idled, so after 4900 ms the delayed dismissal is still pending;
    // the next 100 ms reaches 5000 ms, and by then it must have run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
    assertTrue(splash.isShowing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertFalse(splash.isShowing());

    WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
    // Opening the asset throws if www/index.html is not shipped, so the url check cannot pass on a
    // path to a missing file.
    activity.getAssets().open("www/index.html").close();
  }
}
