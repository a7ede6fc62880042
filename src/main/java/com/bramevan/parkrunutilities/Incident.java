/*
 * Shows two HTML-formatted texts from string resources with tappable links, and a button that
 * opens the phone dialer with a fixed number already entered.
 */
package com.bramevan.parkrunutilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Incident extends Activity {

	TextView ir_01, ir_02;
	Button ir_butt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incident);

		// Get a link for contact details
		ir_01 = (TextView) findViewById(R.id.ir_tv_01);
		// Without LinkMovementMethod, the links that Html.fromHtml builds would be drawn but would
		// not open when tapped.
		ir_01.setMovementMethod(LinkMovementMethod.getInstance());
		ir_01.setText(Html
				.fromHtml(getResources().getString(R.string.incident_text_01)));

		// Get a link for contact details
		ir_02 = (TextView) findViewById(R.id.ir_tv_02);
		ir_02.setMovementMethod(LinkMovementMethod.getInstance());
		ir_02.setText(Html
				.fromHtml(getResources().getString(R.string.incident_text_02)));

		// Allow contact by buttons
		ir_butt = (Button) findViewById(R.id.ir_but_01);
		ir_butt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// ACTION_DIAL only fills in the dialer, and the user still places the call, so no
				// call permission is needed.
				Intent in = new Intent(Intent.ACTION_DIAL);
				in.setData(Uri.parse("tel:02000000000"));
				startActivity(in);
			}
		});
	}
}
