/*
 * The page is built from arguments made by createArguments, optionally extended with WebView
 * settings through WebSettingsBundleBuilder.attachToArguments. onCreateView colours the view and
 * the progress bar, turns on JavaScript, applies any stored settings, installs a client that
 * intercepts prefix URLs, and then loads the URL. Interception sets the host activity's result and
 * finishes it, so the caller receives the URL only when that activity was started for a result.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/**
 * Shows a web page in the given colours. With a prefix, a navigation to a URL starting with it is
 * not loaded: the URL is returned to the caller as RESULT_OK under the result key.
 */
public class WebLinkFragment extends Fragment {
    private static final String ARG_URL = "com.quavaren.wallaby.URL";
    private static final String ARG_BACKGROUND = "com.quavaren.wallaby.BACKGROUND";
    private static final String ARG_FOREGROUND = "com.quavaren.wallaby.FOREGROUND";
    private static final String ARG_PREFIX = "com.quavaren.wallaby.PREFIX";
    private static final String ARG_RESULT_KEY = "com.quavaren.wallaby.RESULT_KEY";
    private static final String ARG_WEB_SETTINGS = "com.quavaren.wallaby.WEB_SETTINGS";

    public static Bundle createArguments(String url, int background, int foreground) {
        return createArguments(url, background, foreground, null, null);
    }

    /**
     * A null prefix turns interception off; the result key is used only when a prefix matches.
     */
    public static Bundle createArguments(String url, int background, int foreground, String prefix, String resultKey) {
        // The web settings bundle is not set here; attachToArguments adds it afterwards.
        final Bundle args = new Bundle(5);
        args.putString(ARG_URL, url);
        args.putInt(ARG_BACKGROUND, background);
        args.putInt(ARG_FOREGROUND, foreground);
        args.putString(ARG_PREFIX, prefix);
        args.putString(ARG_RESULT_KEY, resultKey);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must have been set; a colour missing from them reads as 0, which is
        // transparent.
        final Bundle args = getArguments();
        final View view = inflater.inflate(R.layout.fragment_web_link, container, false);
        view.setBackgroundColor(args.getInt(ARG_BACKGROUND));
        final ProgressBar progress = view.findViewById(R.id.webLinkProgress);
        progress.setIndeterminateTintList(ColorStateList.valueOf(args.getInt(ARG_FOREGROUND)));

        final WebView webView = view.findViewById(R.id.webLinkWebView);
        webView.setBackgroundColor(args.getInt(ARG_BACKGROUND));
        // JavaScript is always enabled, and the builder has no key for it, so apply cannot switch
        // it off.
        webView.getSettings().setJavaScriptEnabled(true);
        // The bundle is null when no builder was attached, and apply then changes nothing.
        WebSettingsBundleBuilder.apply(args.getBundle(ARG_WEB_SETTINGS), webView.getSettings());
        final String prefix = args.getString(ARG_PREFIX);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based callback forwards to the string variant, so both callbacks
                // share one check.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The match is a plain, case-sensitive startsWith on the full URL string.
                if (prefix != null && url.startsWith(prefix)) {
                    final Activity activity = getActivity();
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra(args.getString(ARG_RESULT_KEY), url));
                    activity.finish();
                    // Returning true keeps the WebView from loading the URL; returning false lets
                    // it load in place.
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden once the first page finishes, and not shown again for later navigations.
                progress.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(args.getString(ARG_URL));
        return view;
    }

    /**
     * Collects WebView settings and attaches them to the fragment arguments.
     */
    public static class WebSettingsBundleBuilder {
        /**
         * Only the keys whose setters were called are stored, which lets apply tell set values
         * from unset ones.
         */
        private final Bundle _settings = new Bundle();

        public WebSettingsBundleBuilder builtInZoomControls(boolean enabled) {
            _settings.putBoolean("builtInZoomControls", enabled);
            return this;
        }

        public WebSettingsBundleBuilder displayZoomControls(boolean enabled) {
            _settings.putBoolean("displayZoomControls", enabled);
            return this;
        }

        public WebSettingsBundleBuilder loadWithOverviewMode(boolean enabled) {
            _settings.putBoolean("loadWithOverviewMode", enabled);
            return this;
        }

        public WebSettingsBundleBuilder useWideViewPort(boolean enabled) {
            _settings.putBoolean("useWideViewPort", enabled);
            return this;
        }

        public WebSettingsBundleBuilder layoutAlgorithm(WebSettings.LayoutAlgorithm algorithm) {
            // Stored by enum name and turned back by valueOf in apply.
            _settings.putString("layoutAlgorithm", algorithm.name());
            return this;
        }

        public Bundle attachToArguments(Bundle arguments) {
            // Must be called on the createArguments bundle before that bundle is given to the
            // fragment, so onCreateView can find it under ARG_WEB_SETTINGS.
            arguments.putBundle(ARG_WEB_SETTINGS, _settings);
            return arguments;
        }

        /**
         * Applies the settings that were set; the others keep the WebView's defaults.
         */
        static void apply(Bundle settings, WebSettings webSettings) {
            // Without an attached builder the WebView keeps its defaults, apart from JavaScript.
            if (settings == null) {
                return;
            }
            if (settings.containsKey("builtInZoomControls")) {
                webSettings.setBuiltInZoomControls(settings.getBoolean("builtInZoomControls"));
            }
            if (settings.containsKey("displayZoomControls")) {
                webSettings.setDisplayZoomControls(settings.getBoolean("displayZoomControls"));
            }
            if (settings.containsKey("loadWithOverviewMode")) {
                webSettings.setLoadWithOverviewMode(settings.getBoolean("loadWithOverviewMode"));
            }
            if (settings.containsKey("useWideViewPort")) {
                webSettings.setUseWideViewPort(settings.getBoolean("useWideViewPort"));
            }
            if (settings.containsKey("layoutAlgorithm")) {
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.valueOf(settings.getString("layoutAlgorithm")));
            }
        }
    }
}
