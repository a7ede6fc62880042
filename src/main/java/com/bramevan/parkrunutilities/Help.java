package com.bramevan.parkrunutilities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * Shows where the help documentation is, with a tappable link to the help page.
 */
public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same help page that FileOut.emailSignature names
		TextView help = new TextView(this);
		help.setPadding(32, 32, 32, 32);
		help.setMovementMethod(LinkMovementMethod.getInstance());
		help.setText(Html.fromHtml(getResources().getString(R.string.help_text)));
		setContentView(help);
	}
}
