/*
 * Hosts an AdvancedWebView that loads the "url" extra with the device language appended. Listed
 * URL prefixes stay inside the view, and other links go to external apps through a VIEW intent. A
 * spinner stays up until the web view listener reports the page finished, then the spinner and
 * page swap. An error swaps in an error layout whose refresh button, like pull-to-refresh, hides
 * the page and reloads it. Back navigation walks the web history before leaving the screen.
 */
package com.welledor.ig.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welledor.ig.R;

import im.delight.android.webview.AdvancedWebView;

import java.util.Locale;

public class WebActivity extends AppCompatActivity implements AdvancedWebView.Listener {
    
    private ProgressBar loadingProgress;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    AdvancedWebView webView;
    LinearLayout errorLayout;
    Button refreshButton;
    ImageView navBackButton;

    /**
     * Same history walk as onBackPressed, triggered by the toolbar button. super.onBackPressed is
     * called directly so the history check is not repeated.
     */
    private void onNavBackClick(View view) {

        if (webView.canGoBack()){

            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

    }

    private void logText(String text) {

    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        // Own pages stay in the web view, everything else opens externally.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            logText("url: " + url);
            // Both branches return true, so the WebView never loads a URL by itself. Matching
            // prefixes are loaded explicitly, and anything else becomes a VIEW intent. If no app
            // can handle it, the URL is only logged and the page stays put.
            if (url.startsWith("http://control.example/") || url.startsWith("https://app.example/")) {

                webView.loadUrl(url);
                return true;

            } else {
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    logText("no activity for url: " + url);
                }
                return true;
            }


        }

    }

    /**
     * Reloads by loading the current URL again rather than calling reload.
     */
    private void reloadPage() {
        String currentUrl = webView.getUrl();
        webView.loadUrl(currentUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result is forwarded to the web view first. Then request code 443 with RESULT_OK also
        // reloads the current page.
        webView.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 443 && resultCode == RESULT_OK) {
            reloadPage();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_web);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }
        errorLayout = findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        refreshButton = findViewById(R.id.refresh_btn);


        navBackButton = findViewById(R.id.nav_back);
        navBackButton.setOnClickListener(view -> onNavBackClick(view));

        webView = findViewById(R.id.webView);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The spinner is shown and the page hidden before reload; onPageFinished or
                // onPageError then sets the final state. setRefreshing(false) clears any swipe
                // indicator.
                errorLayout.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                webView.reload();
                mSwipeRefreshLayout.setRefreshing(false);

            }
        });
        webView.setListener(this, this);
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new MyWebViewClient());
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // The language code is appended as an hl query parameter; for example, an extra of "page"
        // on an English device loads "page?hl=en".
        String url = getIntent().getStringExtra("url") + "?hl=" + Locale.getDefault().getLanguage();
        logText("url: " + url);
        webView.loadUrl(url);
        // These two views are looked up after loadUrl starts; onPageFinished and onPageError,
        // which use the spinner, read them from these fields.
        loadingProgress = findViewById(R.id.loadingCircle);
        mSwipeRefreshLayout = findViewById(R.id.container);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        mSwipeRefreshLayout.canChildScrollUp();
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same order as the error refresh button: show the spinner, hide the page, then
                // reload. The swipe indicator is cleared at once because the spinner already shows
                // progress.
                loadingProgress.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                webView.reload();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(String url) {
        // Listener callback that ends the loading state and shows the page.
        loadingProgress.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // Hides both the spinner and the page and shows the error layout, whose refresh button
        // starts a reload.
        logText("onPageError: failed");
        loadingProgress.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {


    }

    @Override
    public void onExternalPageRequest(String url) {


    }
}
