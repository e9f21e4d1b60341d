package pl.zenteno.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pl.zenteno.android.programtv.SmartPushLog;

// Pokazuje adres REDIRECT_URI w WebView; linki otwieraja sie dalej w nim. inapp_like_browser_view:
// strona jak w przegladarce (szeroki widok, dopasowanie do ekranu, powiekszanie), inaczej widok zwykly.
public class InAppWebView extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean likeBrowser = getIntent().getBooleanExtra("inapp_like_browser_view", false);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(likeBrowser);
        settings.setLoadWithOverviewMode(likeBrowser);
        settings.setBuiltInZoomControls(likeBrowser);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("REDIRECT_URI");
        SmartPushLog.debug("InAppWebView->", "url = " + url + " likeBrowser = " + likeBrowser);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
