package com.elnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.StandIn;

public class WebPagesTest extends AppTestCase {

    /** The page's WebView loads url, keeps a followed link, and Back returns from it. */
    private static void assertBrowsesInPlace(Activity page, String url) {
        WebView webView = page.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(url, shadow.getLastLoadedUrl());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(0, shadow.getGoBackInvocations());

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, url + "next"));
        assertEquals(url + "next", shadow.getLastLoadedUrl());
        // The shadow keeps no history of its own: record the two pages as a WebView would.
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory(url + "next");

        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());
    }

    @Test
    public void newsShowsTheBlog() {
        assertBrowsesInPlace(Robolectric.setupActivity(NewsActivity.class), NewsActivity.BLOG_URL);
    }

    @Test
    public void facebookShowsTheHoNPage() {
        assertBrowsesInPlace(Robolectric.setupActivity(FacebookActivity.class), "http://www.facebook.com/heroesofnewerth");
    }

    @Test
    public void castShowsTheCleanedStreamDirectory() throws Exception {
        CastActivity cast = Robolectric.setupActivity(CastActivity.class);
        ShadowWebView webView = shadowOf((WebView) cast.findViewById(R.id.webview));
        waitFor("directory", () -> webView.getLastLoadData() != null);
        String html = webView.getLastLoadData().data;

        assertTrue(html.startsWith("<html> <body><link rel='stylesheet' type='text/css' href='" + CastActivity.STYLE_SHEET + "' />"));
        assertTrue(html.contains("<a class=\"thumb\" href=\"http://www.twitch.tv/honpro/popout\"><img src=\"http://static-cdn.jtvnw.net/previews/honpro.jpg\"></a>"));
        assertTrue(html.contains("<a href=\"http://www.twitch.tv/snipernewb/popout\">Late night pubs</a>"));
        assertTrue(html.contains("<a href=\"http://www.twitch.tv/directory/Heroes%20of%20Newerth/popout\"></a>"));
        assertTrue(html.contains("<a>Past broadcasts</a>"));
        assertFalse(html.contains("viewers"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stream Cast Feature", shadowOf(dialog).getTitle().toString());
        assertEquals("PRO ME", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertTrue(ShadowToast.showedToast("Connection OK"));
    }

    @Test
    public void castSaysNoConnectionWhenTheDirectoryIsOutOfReach() throws Exception {
        StandIn.stop();
        try {
            CastActivity cast = Robolectric.setupActivity(CastActivity.class);
            waitFor("no connection", () -> ShadowToast.showedToast("No connection"));
            assertEquals(null, shadowOf((WebView) cast.findViewById(R.id.webview)).getLastLoadData());
        } finally {
            StandIn.start();
        }
    }
}
