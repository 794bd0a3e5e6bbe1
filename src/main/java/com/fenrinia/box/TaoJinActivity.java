/*
 * Shows the task site in a full-screen WebView that loads an address only when isAllowedPage
 * accepts it and passes every other address to an outside ACTION_VIEW handler. onCreate first sets
 * the defaults: JavaScript and DOM storage on, content and file access off. It then installs the
 * filtering client and the download listener, and calls the configureWebView hook before the first
 * load, so a subclass can override any of these settings. The protected methods are the points a
 * subclass changes, and the back key walks the WebView's history before it leaves the screen.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * 淘金任务: the task pages in a full-screen WebView. Only the task site's own pages load here;
 * any other address opens outside. XuanShangActivity reuses it through the protected hooks.
 */
public class TaoJinActivity extends Activity {
    /**
     * EXTRA_URL names the intent extra that carries the start address. HOST is the site name
     * passed to LegacyBountyActivity.allowed.
     */
    static final String EXTRA_URL = "url", HOST = "taojin.example";
    WebView web;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this); setContentView(web); Ui.window(this); Ui.statusBar(this, taskStatusBarColor());
        WebSettings settings = web.getSettings();
        // Content and file access are switched off here, but configureWebView runs later, so a
        // subclass may switch them back on.
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowContentAccess(false); settings.setAllowFileAccess(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning false lets the WebView load the page itself. Returning true cancels
                // that load, and the address goes to openOutside instead.
                if (isAllowedPage(url)) return false;
                openOutside(url); return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient());
        // Any download the page starts is queued through LegacyDownloadsActivity under the title
        // from downloadTitle, not fetched by the WebView.
        web.setDownloadListener((url, agent, disposition, mime, length) -> LegacyDownloadsActivity.enqueue(this, url, downloadTitle()));
        // Runs after every default is set and before anything loads, so a subclass's changes apply
        // from the first page.
        configureWebView(web);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // A missing start address closes the screen at once. A rejected address is first handed to
        // another app and then the screen closes, so nothing is loaded here.
        if (url != null && isAllowedPage(url)) web.loadUrl(url);
        else { if (url != null) openOutside(url); finish(); }
    }

    private void openOutside(String url) {
        // If no installed app handles the address, a toast is shown instead of letting the
        // exception end the screen.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException error) { Toast.makeText(this, "无法打开该链接", Toast.LENGTH_SHORT).show(); }
    }

    protected void configureWebView(WebView webView) {}
    protected boolean isAllowedPage(String url) { return LegacyBountyActivity.allowed(url, HOST); }
    protected String downloadNamespace() { return "taojin_downloads"; }
    protected String downloadTitle() { return "淘金任务"; }
    protected int taskStatusBarColor() { return 0xFFFFC547; }

    @Override public void onBackPressed() {
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    /**
     * The WebView is destroyed before the activity finishes tearing down.
     */
    @Override protected void onDestroy() { web.destroy(); super.onDestroy(); }
}
