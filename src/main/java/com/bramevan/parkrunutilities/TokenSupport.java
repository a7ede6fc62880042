/*
 * Lets the user key in a finish position and, unless the detail toggle is on, an athlete number,
 * then writes one row through SqlDatabase and shows how many records it returns. onCreate reads
 * the default preferences, binds the views in initialise and then counts records. The field on is
 * shared state: it is seeded from the "detailsOveride" preference, later changed by the toggle,
 * and decides both which inputs are required and whether the note field shows. Before saving, the
 * position is zero-padded to four digits and prefixed with P, and the athlete number gets an A
 * prefix or becomes "-" when empty. The options menu offers exit, help, preferences and a
 * confirmed clear of the table, which also stores the clear time in preferences.
 */
package com.bramevan.parkrunutilities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Date;

public class TokenSupport extends AppCompatActivity implements View.OnClickListener {

	// VARIIABLES
	EditText	sqlAthleteNumber, sqlPosition, sqlNote;
	Button		sqlSubmit;

	TextView	tRecords, tvNote;

	SharedPreferences	getPrefs;

	ToggleButton		toggle;
	boolean				on;

	String				athleteNum, position, athleteNumN, positionN, note, noteN;

	/**
	 * Created once with the activity: the time this screen opened.
	 */
	Date				d	= new Date();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.tokensupport);

		initialise();
		getNRecords();

	}

	/**
	 * d is fixed when the activity is built, so every call returns the time the screen opened, not
	 * the current time; kk gives hours 1 to 24.
	 */
	private CharSequence getTimeStamp() {
		CharSequence s = DateFormat.format("dd/MM/yyyy kk:mm:ss", d.getTime());
		return s;
	}

	/**
	 * The count is the size of the list returned by returnDataTable; any exception, including one
	 * from open, shows "Unavailable" instead of stopping the screen.
	 */
	public void getNRecords() {

		try {
			// INSTANCE OF THE SQL DATABASE HELPER CLASS
			SqlDatabase sqlEntry = new SqlDatabase(this);
			sqlEntry.open(); // OPEN CONNECTION TO DATABASE
			ArrayList<String[]> data = sqlEntry.returnDataTable(); // GENERATES AN ARRAY WITH THE DATA FROM THE DATABASE
			sqlEntry.close(); // CLOSES THAT CONNECTION
			String num = Integer.toString(data.size());
			tRecords.setText("Number of Records: " + num);
		} catch (Exception e) {
			tRecords.setText("Number of Records: Unavailable");
		}
	}

	private void initialise() {

		sqlPosition = (EditText) findViewById(R.id.et_fts_position);
		sqlAthleteNumber = (EditText) findViewById(R.id.et_fts_athlete);
		sqlNote = (EditText) findViewById(R.id.et_fts_note);
		sqlSubmit = (Button) findViewById(R.id.b_fts_submit);

		tRecords = (TextView) findViewById(R.id.tvNRecords);
		tvNote = (TextView) findViewById(R.id.tv_fts_note);

		toggle = (ToggleButton) findViewById(R.id.tb_fts_detail);

		// Only the initial state comes from the preference; onToggleClicked later changes the
		// field but never writes the preference back.
		on = getPrefs.getBoolean("detailsOveride", false);

		toggle.setChecked(on);

		if (on) {
			tvNote.setVisibility(View.VISIBLE);
			sqlNote.setVisibility(View.VISIBLE);

		} else {
			// Clearing the hidden note makes submitEntry read an empty note and store "-".
			sqlNote.setText(null);
			tvNote.setVisibility(View.GONE);
			sqlNote.setVisibility(View.GONE);
		}

		sqlSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.b_fts_submit:
			athleteNum = sqlAthleteNumber.getText().toString(); // read
			position = sqlPosition.getText().toString(); // read

			// Padding runs before the empty checks; an empty string has length 0, matches no case
			// and stays "", so those checks still work.
			composePosition();

			// In this mode the athlete number may be empty, and submitEntry then stores "-" for
			// it.
			if (on) { // no athlete num if on

				if (!position.equals("")) { // only the position must be
											// attributed
					submitEntry();
				} else if (position.equals("")) {
					Toast.makeText(this, "At least a Position Number must be completed before submitting", Toast.LENGTH_SHORT).show();
				}

			} else if (!on) { // athlete num if not on

				if (!athleteNum.equals("") && !position.equals("")) { // both athlete num and pos must be attributed
					submitEntry();
				} else if (athleteNum.equals("") || position.equals("")) {
					Toast.makeText(this, "A Position and an Athlete Number must be completed before submitting", Toast.LENGTH_SHORT).show();
				}
			}
			break;

		}

	}

	// COMPOSE POSITION FORMAT
	private void composePosition() {
		String pos = position;
		// Example: "7" becomes "0007" and "123" becomes "0123"; lengths of 0 or above 4 are left
		// unchanged, so "12345" stays as typed.
		switch (pos.length()) {
		case 1:
			position = "000" + position;
			break;
		case 2:
			position = "00" + position;
			break;
		case 3:
			position = "0" + position;
			break;
		case 4:
			// DO NOTHING - 4 IS CORRECT LENGTH
			break;
		}

	}

	private void submitEntry() {

		// Example: athlete "1234" and padded position "0007" are stored as "A1234" and "P0007".
		if (athleteNum.equals("")) {
			athleteNumN = "-";
		} else {
			athleteNumN = "A" + athleteNum;
		}
		positionN = "P" + position;

		note = sqlNote.getText().toString();
		if (note.equals("")) {
			noteN = "-";
		} else {
			noteN = note;
		}

		// success stays true only if the try block finishes, so the finally block clears the
		// inputs and refreshes the count after a saved entry and keeps them for a retry after a
		// failure.
		boolean success = true;

		try {
			SqlDatabase sqlEntry = new SqlDatabase(this); // Creates an instance
															// of the database
															// class
			sqlEntry.open(); // opens a connection to the database

			sqlEntry.createEntryNew(athleteNumN, positionN, noteN, 0); // makes a new entry into the database, provides the param values

			sqlEntry.close();

		} catch (Exception e) {
			e.printStackTrace();
			success = false;
			Toast.makeText(this, "Error Submitting", Toast.LENGTH_SHORT).show();
		} finally {
			if (success) {
				Toast.makeText(this, "Results Submitted", Toast.LENGTH_SHORT).show();
				sqlAthleteNumber.setText(null);
				sqlPosition.setText(null);
				sqlNote.setText(null);
				getNRecords();
			}

			// This runs whatever the outcome, so focus and the soft keyboard return to the
			// position field for the next entry.
			sqlPosition.requestFocus();
			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			mgr.showSoftInput(sqlPosition, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Applies the same visibility rules as initialise, using the toggle's current checked state.
	 */
	public void onToggleClicked(View v) {
		on = toggle.isChecked();
		if (on) {
			tvNote.setVisibility(View.VISIBLE);
			sqlNote.setVisibility(View.VISIBLE);
		} else {
			sqlNote.setText(null);
			tvNote.setVisibility(View.GONE);
			sqlNote.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.exit:
			finish();
			break;
		case R.id.cleardb:
			setUpClearDialog();
			break;
		case R.id.help:
			startActivity(new Intent("com.bramevan.app.HELP"));
			break;

		case R.id.preferences:
			startActivity(new Intent("com.bramevan.app.PREFS"));
			break;

		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.standard_menu_button, menu);
		return true;
	}

	public void setUpClearDialog() {
		// DIALOG WINDOW FOR CONFIRMING THE DATABASE CLEAR
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Only the positive button clears the table; the negative listener does nothing, so the
		// dialog just closes.
		builder.setTitle(R.string.clear_sql)
				.setMessage(R.string.clear_sql_message)
				.setIcon(R.drawable.ic_alert)
				.setPositiveButton(R.string.clear_sql_but_pos,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								clearScannerDatabase();

							}
						})
				.setNegativeButton(R.string.clear_sql_but_neg,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// CANCELED

							}
						});

		builder.create();
		builder.show();

	}

	// CLEARS ALL THE DATA FROME THE DATABASE
	protected void clearScannerDatabase() {

		// lastResetDate is written as epoch milliseconds only after emptyTable succeeds, while
		// getNRecords in finally refreshes the shown count either way.
		try {
			SqlDatabase sqlEntry = new SqlDatabase(this); // Creates an instance
															// of the database
															// class
			sqlEntry.open(); // opens a connection to the database

			sqlEntry.emptyTable(); // resets the table
			sqlEntry.close(); // closes connection to the database

			// SET THE CLEARED DATE
			getPrefs.edit()
					.putLong("lastResetDate", new Date().getTime())
					.apply();
			Toast.makeText(this, "DataBase Cleared", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, "Error!", Toast.LENGTH_LONG).show();
		} finally {
			getNRecords();
		}
	}

}
