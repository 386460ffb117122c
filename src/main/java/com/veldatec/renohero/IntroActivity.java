/*
 * Shows the bundled user guide, an HTML page from raw resources, in a WebView with JavaScript
 * enabled. The accept button opens registration and closes the guide.
 */
package com.veldatec.renohero;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class IntroActivity extends BaseActivity 
{
	private int currpage = 0;
	private WebView webview = null;
	
	private boolean bInFront = false;
	
	private Button btnAccept = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		setupHeaderBackButton("User Guide");
		
		webview = (WebView) findViewById(R.id.introTextView);
		
		webview.getSettings().setJavaScriptEnabled(true);
		
		String html = CommonUtil.readRawTextFile(this, R.raw.intro);
		// Loaded from a string with an empty base URL, so the page needs no network for its own
		// content.
		webview.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
		
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
				// swallow the page's "next" link
				if (url.startsWith("go://next"))
				{
					// Returning true consumes the link, so the WebView stays on the guide.
					return true;
				}
		        // Any other link is left to the WebView to load itself.
		        return false;
		    }

		});

		
		btnAccept = (Button) findViewById(R.id.accept_button);
		
		btnAccept.setOnClickListener(new View.OnClickListener()
		{
				@Override 
				public void onClick(View v) 
				{
					try
					{
						Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
						startActivity(intent);
						// Finishing removes the guide from the back stack, so back from
						// registration does not return here.
						finish();
					}
					catch (Exception e)
					{
					}
				}
		});
		
		
    }
	
	private void goNext()
	{
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				try
				{
					Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
					startActivity(intent);
					finish();
				}
				catch (Exception e)
				{
				}
			}
		});
	
	}


}
