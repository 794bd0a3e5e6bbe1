/*
 * Adds file upload to a WebView page limited to one host: when the page asks for files, a
 * GET_CONTENT chooser opens and the selected content URIs go back to the page's callback.
 * pendingFiles holds one waiting callback, chooserOpen turns away a second request while the
 * chooser is showing, and completeFiles is the one place that answers and clears the held
 * callback, including on error and on destroy.
 */
package com.fenrinia.box;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;

public class XuanShangActivity extends TaoJinActivity {
    /**
     * onActivityResult ignores results with any other request code.
     */
    private static final int CHOOSE_FILE = 0x5a01;
    private boolean allowMultiple;
    private ValueCallback<Uri[]> pendingFiles;
    private boolean chooserOpen;

    @Override protected void configureWebView(WebView webView) {
        webView.getSettings().setAllowContentAccess(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams parameters) {
                if (chooserOpen) {
                    // The new request is answered with null at once; the first request stays
                    // pending.
                    callback.onReceiveValue(null);
                    return true;
                }
                pendingFiles = callback;
                allowMultiple = parameters.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                try {
                    Intent request = parameters.createIntent();
                    // createIntent carries the page's accept types; the action is replaced with
                    // GET_CONTENT, and OPENABLE limits results to ones that can be opened as
                    // streams.
                    request.setAction(Intent.ACTION_GET_CONTENT);
                    request.addCategory(Intent.CATEGORY_OPENABLE);
                    request.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
                    // Set before launching so a quick second request is refused; the catch clears
                    // it again if launching throws.
                    chooserOpen = true;
                    startActivityForResult(Intent.createChooser(request, "选择图片或视频"),
                            CHOOSE_FILE);
                } catch (Exception error) {
                    chooserOpen = false;
                    completeFiles(null);
                    Toast.makeText(XuanShangActivity.this,
                            "无法打开文件选择器，请安装文件管理器后重试", Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != CHOOSE_FILE) return;
        chooserOpen = false;
        ArrayList<Uri> selected = new ArrayList<>();
        if (result == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri item = clip.getItemAt(i).getUri();
                    // Only content-scheme URIs are kept; file or other schemes are dropped
                    // silently.
                    if (item != null && "content".equalsIgnoreCase(item.getScheme())) {
                        selected.add(item);
                    }
                    // In single mode the loop stops at the first accepted URI, so a clip of three
                    // whose first item is not content yields the second.
                    if (!allowMultiple && !selected.isEmpty()) break;
                }
            } else {
                Uri one = data.getData();
                if (one != null && "content".equalsIgnoreCase(one.getScheme())) {
                    selected.add(one);
                }
            }
        }
        // An empty selection is sent as null, which the WebView treats as a cancelled upload.
        completeFiles(selected.isEmpty() ? null : selected.toArray(new Uri[0]));
    }

    private void completeFiles(Uri[] files) {
        ValueCallback<Uri[]> callback = pendingFiles;
        // Cleared before the call so a callback can never be answered twice.
        pendingFiles = null;
        if (callback != null) callback.onReceiveValue(files);
    }

    @Override protected void onDestroy() {
        // Answers any still-pending request so the page is not left waiting after the screen
        // closes.
        completeFiles(null);
        super.onDestroy();
    }

    @Override protected boolean isAllowedPage(String url) {
        // Pages are allowed only as LegacyBountyActivity.allowed decides for this host.
        return LegacyBountyActivity.allowed(url, "appunion.xuanshangwa.com.cn");
    }
    @Override protected String downloadNamespace() { return "xuanshang_downloads"; }
    @Override protected String downloadTitle() { return "悬赏任务"; }
    @Override protected int taskStatusBarColor() { return 0xffffffff; }
}
