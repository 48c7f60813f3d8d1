/*
 * Builds one WebView that loads the bundled index.html with JavaScript on, registers a
 * ContentStorageBridge and a ProfileBridge for its script, and hands each ProfileBridge reply back
 * to the page as a qtReply(id, envelope) call on the UI thread. Requests under the puzzle folder
 * are answered from profile.pictureStream instead of the asset files. onDestroy closes the profile
 * before destroying the WebView.
 */
package com.melraria.qtwohang;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.IOException;

/** Hosts the game page and joins it to the storage and profile bridges. */
public final class MainActivity extends Activity {
    private static final String PAGE = "file:///android_asset/index.html";
    private static final String PICTURES = "file:///android_asset/puzzle/";

    private WebView webView;
    private ProfileBridge profile;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Each reply reaches the page's qtReply(id, envelope) on the UI thread.
        profile = new ProfileBridge(this, (id, envelope) -> runOnUiThread(() ->
                webView.evaluateJavascript("qtReply(" + JSONObject.quote(id) + "," + envelope + ")", null)));
        webView.addJavascriptInterface(new ContentStorageBridge(this), "ContentStorageBridge");
        webView.addJavascriptInterface(profile, "ProfileBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!url.startsWith(PICTURES)) return null;
                try {
                    return new WebResourceResponse("image/webp", null, profile.pictureStream(url.substring(PICTURES.length())));
                } catch (IOException refused) {
                    // A refused picture still gets a response, with null data, so the request is
                    // not passed on to the asset folder.
                    return new WebResourceResponse("image/webp", null, null);
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(PAGE);
    }

    @Override
    protected void onDestroy() {
        profile.close();
        webView.destroy();
        super.onDestroy();
    }
}
