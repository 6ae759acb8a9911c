package eu.welvavio.androidemu.gbcdroid;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page named by the intent's data, e.g. file:///android_asset/faq.html.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView view = new WebView(this);
		setContentView(view);
		view.loadUrl(getIntent().getData().toString());
	}
}
