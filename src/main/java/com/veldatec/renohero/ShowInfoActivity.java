/*
 * Shows an HTML page from a raw resource named by the "text_name" intent extra in a WebView with
 * JavaScript enabled. A busy cover is shown while each page loads and hidden when it finishes. A
 * missing extra, or a name that matches no raw resource, loads an empty white page instead.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ShowInfoActivity extends BaseActivity {
    private SharedPreferences pref=null;
    private WebView wv=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showinfo);
        baseSetup();
        setupHeaderToolBar(false,false,false);
        pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        wv = (WebView) findViewById(R.id.staticTextView);
        wv.getSettings().setJavaScriptEnabled(true);
        // onPageStarted shows the cover and onPageFinished hides it, so the cover is up for each
        // load, including the blank fallback.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showBusyCover();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideBusyCover();
            }
        });

        String resname="";
        try {
            resname = getIntent().getStringExtra("text_name");
        } catch (Exception e) {

        }
        // A missing extra arrives as null and is treated as no name.
        if (resname == null) {
            resname = "";
        }

        // look up the raw resource holding the html text by name
        int resid = 0;
        if (resname.length() != 0) {
            // getIdentifier returns 0 when no raw resource has that name, which leads to the blank
            // page below.
            resid = getResources().getIdentifier(resname, "raw", getPackageName());
        }
        if (resname.length() != 0 && resid!=0) {
            String html = CommonUtil.readRawTextFile(ShowInfoActivity.this,resid);
            // The whole file is read as text and passed in as the page body.
            wv.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        } else {
            wv.loadData("<body bgcolor=#ffffff></body>","text/html", "UTF-8");
        }

    }
}
