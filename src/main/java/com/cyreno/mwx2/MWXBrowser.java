package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cyreno.mwx2.internal.util.IntentUtil;
import com.cyreno.mwx2.internal.util.WebViewUtil;

public class MWXBrowser extends Activity {
    /**
     * Intent extra key that carries the URL from open to the load at the end of init.
     */
    private static final String DESTINATION_URL_KEY = "MNECTAR_DESTINATION_URL_KEY";
    /**
     * View id given to the button bar so the WebView can be placed above it with a RelativeLayout
     * rule.
     */
    private static final int INNER_LAYOUT_ID = 1;

    private WebView webView;
    private ProgressBar spinner;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton closeButton;

    /**
     * Shared by the whole process: set when open launches the activity and cleared in onDestroy,
     * so while it is true, calls to open that reach the browser branch do nothing.
     */
    private static boolean alreadyPresent = false;

    public static void open(final Context context, String destinationUrl) {
        if (destinationUrl.startsWith("intent://")) {
            try {
                Intent intent = Intent.parseUri(destinationUrl, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Adding BROWSABLE and clearing the component and selector means resolution
                    // depends only on activities that accept browsable links, not on a target
                    // named inside the URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // MATCH_DEFAULT_ONLY limits the lookup to activities in the default category;
                    // null means no installed activity accepts the intent.
                    if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        context.startActivity(intent);
                        return;
                    } else {
                        String url = intent.getStringExtra("browser_fallback_url");
                        Log.d("MWX2", "browserf=" + url);
                        if (url != null)
                            destinationUrl = url;
                    }
                }
            } catch (Throwable ex) {
                // A parse or launch failure is only logged, and the in-app browser is then opened
                // with the current URL.
                Log.e("MWX2", "exception resolve intent://", ex);
            }
        }

        if (!alreadyPresent) {
            alreadyPresent = true;
            Intent intent = new Intent(context, MWXBrowser.class);
            intent.putExtra(DESTINATION_URL_KEY, destinationUrl);
            // NEW_TASK is needed because the caller's context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Layout flags let content extend under the system bars, and the fullscreen flag hides the
        // status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Must run before init, since getContentView creates the WebView, spinner and buttons that
        // init uses.
        setContentView(getContentView());

        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // webView is null after the render process dies or after onDestroy, so the cookie and
        // WebView calls are skipped.
        if (webView == null)
            return;
        CookieSyncManager.getInstance().stopSync();
        WebViewUtil.onPause(webView, isFinishing());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView == null)
            return;
        CookieSyncManager.getInstance().startSync();
        WebViewUtil.onResume(webView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resetting the flag lets the next open call start a new instance.
        alreadyPresent = false;
        webView = null;
    }

    /**
     * Builds a vertical LinearLayout around a RelativeLayout. Inside, the button bar is pinned to
     * the bottom, the WebView fills the space above it, and the progress layout is added last so
     * it draws on top.
     */
    private View getContentView() {
        LinearLayout outerLayout = new LinearLayout(this);
        outerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        outerLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout innerLayout = new RelativeLayout(this);
        innerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        outerLayout.addView(innerLayout);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setId(INNER_LAYOUT_ID);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        linearLayout.setLayoutParams(relativeParams);

        linearLayout.setBackgroundColor(Color.DKGRAY);

        innerLayout.addView(linearLayout);

        backButton = getButton(super.getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp), super.getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
        forwardButton = getButton(super.getResources().getDrawable(R.drawable.ic_arrow_forward_white_24dp), super.getResources().getDrawable(R.drawable.ic_arrow_forward_black_24dp));
        refreshButton = getButton(super.getResources().getDrawable(R.drawable.ic_refresh_white_24dp), super.getResources().getDrawable(R.drawable.ic_refresh_black_24dp));
        closeButton = getButton(super.getResources().getDrawable(R.drawable.ic_close_white_24dp), super.getResources().getDrawable(R.drawable.ic_close_black_24dp));

        linearLayout.addView(backButton);
        linearLayout.addView(forwardButton);
        linearLayout.addView(refreshButton);
        linearLayout.addView(closeButton);

        webView = new WebView(this);
        RelativeLayout.LayoutParams relativeParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Works only because the bar was given INNER_LAYOUT_ID with setId.
        relativeParams2.addRule(RelativeLayout.ABOVE, INNER_LAYOUT_ID);
        webView.setLayoutParams(relativeParams2);
        innerLayout.addView(webView);

        LayoutInflater inflater = getLayoutInflater();
        // With attachToRoot true, inflate returns innerLayout itself, so findViewById searches the
        // whole inner layout for the progress bar.
        View inflatedLayout = inflater.inflate(R.layout.layout_mnectar_progress_bar, innerLayout, true);
        spinner = inflatedLayout.findViewById(R.id.progressBar);
        spinner.setVisibility(View.VISIBLE);

        return outerLayout;
    }

    private void init() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);

        try {
            // The SDK check keeps setMixedContentMode from being called on versions that lack it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        } catch (Throwable ignore) {
            // ignore
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
                try {
                    Log.e("MWX2", "onRenderProcessGone");
                    if (view == webView) {
                        webView = null;
                        finish();
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Returning false lets the WebView load the URL itself.
                if (url == null)
                    return false;

                Log.d("MWX2", "browser=" + url);

                // try to redirect deep links into native application
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If a deep-link URL has an app to receive it, the browser hands it over and
                // closes.
                if (IntentUtil.isDeepLinkUrl(url) && IntentUtil.isIntentPresent(MWXBrowser.this, intent)) {
                    startActivity(intent);
                    finish();
                    return true;
                }

                // try to redirect intent:// urls to a matching application
                if (url.startsWith("intent://")) {
                    try {
                        Context context = view.getContext();
                        // Reuses the intent variable, replacing the ACTION_VIEW intent with the
                        // parsed one.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.stopLoading();
                            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                context.startActivity(intent);
                            } else {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                Log.d("MWX2", "browserf=" + fallbackUrl);
                                view.loadUrl(fallbackUrl);
                            }
                            // True tells the WebView the URL was handled here, whether by
                            // launching an app or by loading the fallback.
                            return true;
                        }
                    } catch (Throwable ex) {
                        Log.e("MWX2", "Can't resolve intent://", ex);
                    }
                }
                return false;
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Forward stays disabled while a page loads and is recalculated from history in
                // onPageFinished.
                forwardButton.setEnabled(false);
                forwardButton.setClickable(false);
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Back and forward follow the WebView history once each page finishes.
                backButton.setEnabled(view.canGoBack());
                backButton.setClickable(view.canGoBack());
                forwardButton.setEnabled(view.canGoForward());
                forwardButton.setClickable(view.canGoForward());
                spinner.setVisibility(View.GONE);
            }

            // Load errors are ignored: no message is shown and the spinner stays as it is.
            @Override
            public void onReceivedError(final WebView view,
                                        final int errorCode,
                                        final String description,
                                        final String failingUrl) {
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                MWXBrowser.this.setTitle("Loading...");
                // WebView reports progress from 0 to 100, and the Activity progress scale runs
                // from 0 to 10000, so 45 becomes 4500.
                MWXBrowser.this.setProgress(progress * 100);
                if (progress == 100) {
                    // INVISIBLE keeps the spinner's space, unlike the GONE set in onPageFinished;
                    // both hide it once loading is done.
                    spinner.setVisibility(View.INVISIBLE);
                    if (view != null)
                        MWXBrowser.this.setTitle(view.getUrl());
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against clicks after the render process has died and the field was
                // cleared.
                if (webView == null)
                    return;
                if (webView.canGoBack())
                    webView.goBack();
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView == null)
                    return;
                if (webView.canGoForward())
                    webView.goForward();
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView == null)
                    return;
                webView.reload();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onDestroy, which clears alreadyPresent.
                finish();
            }
        });

        // createInstance must come before getInstance, which onPause and onResume also call later.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();

        // The URL is the extra that open put in the launching intent.
        if (webView != null)
            webView.loadUrl(getIntent().getStringExtra(DESTINATION_URL_KEY));
    }

    private ImageButton getButton(final Drawable drawableDefault, final Drawable drawablePressed) {
        ImageButton button = new ImageButton(this);
        // A weight of 1.0 on every button splits the bar's width evenly among the four.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(linearLayoutParams);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, so an enabled button always
        // shows drawableDefault; the second entry applies only when the first does not match, for
        // example to a disabled button.
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, drawableDefault);
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, drawablePressed);
        // A transparent background leaves only the icon visible on the dark gray bar.
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageDrawable(stateListDrawable);
        return button;
    }
}
