/*
 * Prepares the dialog's WebView to show an HTML message. It enables JavaScript, hooks page
 * completion to ReleaseDialogCustomCss, paints the view in the dialog background colour, and on
 * devices below API 19 scales the text by the system font scale. Only then is the message loaded
 * as HTML with no base URL.
 */
package com.brarorex.android.release.pmitc;

import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarorex.android.R;

class ReleaseDialogWebView {

    private ReleaseDialogWebView() {
    }

    static void initialize(View rootView, String message) {
        final WebView webView = (WebView) rootView.findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();

        // The CSS injection runs as script after the page loads, so without JavaScript the page
        // would keep its own colours.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                ReleaseDialogCustomCss.apply(webView);

                super.onPageFinished(webView, url);
            }
        });

        // Setting the colour on the view itself gives the dialog its background before the
        // injected CSS takes effect.
        webView.setBackgroundColor(rootView.getResources().getColor(R.color.pmitcAlertDialogBackground));

        applyTextZoomIfRequired(webView);

        webView.loadDataWithBaseURL(null, message, "text/html", "utf-8", null);
    }

    private static void applyTextZoomIfRequired(WebView webView) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Example: a font scale of 1.5 gives a text zoom of 150 percent.
            float textZoom = webView.getResources().getConfiguration().fontScale*100;
            webView.getSettings().setTextZoom((int) textZoom);
        }
    }
}
