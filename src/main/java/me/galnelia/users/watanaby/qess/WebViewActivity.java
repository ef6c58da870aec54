package me.galnelia.users.watanaby.qess;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one page, given by the String extra "web_page" (a URL such as
 * file:///android_asset/help/index.html), in a WebView. Links are followed inside the view, Back
 * walks the page history first, and Up closes the screen. No result is returned.
 */
public class WebViewActivity extends AppCompatActivity
{
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        webView = findViewById(R.id.web_view);
        // Without a client, a link would leave the app for an external browser.
        webView.setWebViewClient(new WebViewClient());
        // The store page draws itself with scripts; the bundled help pages may use them too.
        webView.getSettings().setJavaScriptEnabled(true);

        // After a rotation the view brings back its own history, so the first page is not
        // loaded again over it.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            if (webView.getUrl() != null) {
                return;
            }
        }

        String url = getIntent().getStringExtra("web_page");
        // A missing or empty extra leaves the page blank instead of failing.
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /* 戻るキー: ページ履歴があれば一つ戻る */
    @Override
    public void onBackPressed()
    {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    /* アクションバーで<-の時の処理 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        if (webView != null) {
            // A WebView is detached from its parent before it is destroyed.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
