package ru.quavinia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppWebActivityTest {

    @Test
    public void startRegistersBridgeAndLoadsStartPage() {
        AppWebActivity activity = Robolectric.buildActivity(AppWebActivity.class).setup().get();

        ShadowWebView webView = shadowOf(activity.webView);
        assertTrue(webView.getJavascriptInterface("JsLoveApp") instanceof JsLoveApp);
        assertEquals("https://dating.example", webView.getLastLoadedUrl());
    }
}
