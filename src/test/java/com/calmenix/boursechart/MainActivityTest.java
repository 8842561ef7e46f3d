/*
 * Starts MainActivity and checks its first state: the bundled page loads with no bg query, the
 * bars take the chart colours, NoteHandler becomes the default handler for uncaught exceptions,
 * and the static visible flag is set.
 */
package com.calmenix.boursechart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startOpensThePageInChartColours() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Bourse Chart", a.getString(R.string.app_name));
        assertEquals(Color.parseColor("#1E222D"), a.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#131722"), a.getWindow().getNavigationBarColor());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MainActivity.NoteHandler);
        // This flag is what makes AlertJob skip its run while the app is showing.
        assertTrue(MainActivity.visible);
    }
}
