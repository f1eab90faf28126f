/*
 * Starts MainActivity under Robolectric and checks that its bridge comes up with the FarmUpdater
 * plugin registered and the page loaded. The static start method is also used by
 * FarmUpdaterPluginTest, which runs its tests on the activity it returns.
 */
package com.valledor.mechanization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Launches the app, with a WebView package installed as on a device. */
    public static MainActivity start() {
        // The WebView package is set on the shadow before the activity is built, so activity
        // creation sees an installed WebView package.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist when get() returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsBridgeWithPageAndUpdater() {
        MainActivity activity = start();
        assertNotNull(activity.getBridge().getPlugin("FarmUpdater"));
        // The WebView shadow records the bridge's first page load, which goes to the local https
        // origin.
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertEquals("app_name", activity.getResources().getResourceEntryName(R.string.app_name));
        // The package_name string resource must equal the real application id.
        assertEquals(activity.getPackageName(), activity.getString(R.string.package_name));
    }
}
