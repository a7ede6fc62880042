package com.bramevan.parkrunutilities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Main menu. onCreate also migrates preferences and database tables, using version numbers kept in
 * private preferences so that each step runs once.
 */
public class MainMenu extends AppCompatActivity implements View.OnClickListener {
	public static Context contextOfApplication;
	AlertDialog.Builder builder;
	Button scanner, tokenSupport, files, stopwatch;
	SqlDatabase resultsDB = new SqlDatabase(this);
	int country;
	/**
	 * Taken again on every resume, so the date checks and the reset stamp use the time the menu
	 * was last shown.
	 */
	Date d = new Date();
	SharedPreferences getPrefs;
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * Requested together, but only the camera status decides whether the prompt appears.
	 */
	private static String[] PERMISSIONS = { Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, };
	ArrayList<String[]> data;

	public static void verifyPermissions(Activity activity) {
		// Check if we have camera permission
		int permission = ActivityCompat.checkSelfPermission(activity,
				Manifest.permission.CAMERA);
		if (permission != PackageManager.PERMISSION_GRANTED) {

			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(activity, PERMISSIONS,
					REQUEST_EXTERNAL_STORAGE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainmenu);
		// Initialize UI
		initialise();
		// Permission check
		verifyPermissions(MainMenu.this);
		contextOfApplication = getApplicationContext();
		// Open Preferences
		getPrefs = getSharedPreferences("com.bramevan.parkrunutilities",
				Context.MODE_PRIVATE);
		
		// Closed once the stopwatch step is done, before the results table step.
		SQLiteDatabase dataBase = this.openOrCreateDatabase("parkrundb",
				MODE_PRIVATE, null);

		// Get Default Shared Preferences
		SharedPreferences getPrefsDefault = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// The stored country code is a string and is parsed here; a missing key gives 0, and a
		// non-numeric value throws.
		country = Integer.parseInt(getPrefsDefault
				.getString("countryCode", "0"));

		/*
		 * Updates to the preferences and to the Stopwatch and Scanner tables
		 * are tracked by 'preferenceVersion', 'timeTableVersion' and
		 * 'scannerTableVersion'.
		 */

		// ---------- Preference setup ---------//
		// If 'preferenceVersion' key does not exist, create it
		if (getPrefs.contains("preferenceVersion") == false) {
			getPrefs.edit().putInt("preferenceVersion", 0).apply();
		}
		// Get the current prefversion to see if the settings will need updating
		int getVersion = getPrefs.getInt("preferenceVersion", 0);

		if (getVersion < 2) {
			if (country != 0) {
				String emailer = getPrefsDefault.getString("eventID", "")
						+ "office@events.example";
				getPrefsDefault.edit().putString("defaultEmail", emailer)
						.apply();
			}
			if (country == 85) {
				getPrefsDefault.edit().putBoolean("enforceOrder", true).apply();
			}
			// Written after the updates, so an exception above leaves the version at its old value
			// and the step runs again.
			getPrefs.edit().putInt("preferenceVersion", 2).apply();
		}

		// ---------- Stopwatch Table setup ---------//
		// If the version key does not exist then the version must be zero

		if (getPrefs.contains("timeTableVersion") == false) {
			getPrefs.edit().putInt("timeTableVersion", 0).apply();
		}
		// Get the current timeTable version to see if the table will need
		// updating
		int tTableVersion = getPrefs.getInt("timeTableVersion", 0);
		if (tTableVersion < 2) {

			try {
				// Clears a leftover copy so the rename below cannot fail on an existing name.
				dataBase.execSQL("DROP TABLE IF EXISTS timesOld");
				// Throws when there is no times table yet, which sends control to the catch that
				// creates a fresh table.
				dataBase.execSQL("ALTER TABLE times RENAME TO timesOld");
				dataBase.execSQL("CREATE TABLE IF NOT EXISTS times ("
						+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "athletePosition VARCHAR,"
						+ "athleteTime VARCHAR,"
						+ "time_stamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
						+ "selected INT(1));");
				// Transfer the old times into the new table
				dataBase.execSQL("INSERT INTO times (selected, athletePosition, "
						+ "athleteTime) SELECT  selected, athletePosition, "
						+ "athleteTime FROM timesOld");

				getPrefs.edit().putInt("timeTableVersion", 2).apply();
				System.out.println("Stopwatch table updated and Transferred");

			} catch (Exception e) {
				// No previous table, create it
				try {
					dataBase.execSQL("CREATE TABLE IF NOT EXISTS times ("
							+ "athletePosition VARCHAR, "
							+ "athleteTime VARCHAR, " + "selected INTEGER, "
							+ "time_stamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
							+ "id INTEGER PRIMARY KEY)");
					getPrefs.edit().putInt("timeTableVersion", 2).apply();
					System.out.println("Stopwatch table has been created");
				} catch (Exception e2) {
					e2.printStackTrace();
					System.out.println("Stopwatch table could not be created");
				}

			}
		} else {

			System.out.println("Stopwatch table is up to date");

		}

		dataBase.close();

		// ---------- ScannerActivty Table setup ---------//
		int sTableVersion = getPrefs.getInt("scannerTableVersion", 0);
		if (sTableVersion < 4) {
			// Get any pre-existing shared preferences
			int tmpSort = 0;
			String tmpOrder = "ASC";
			if (getPrefs.contains("sortResultsBy")) {
				tmpSort = getPrefs.getInt("sortResultsBy", 0);
			}
			if (getPrefs.contains("orderResults")) {
				tmpOrder = getPrefs.getString("orderResults", "");
			}

			// Set the sorting used to read the old table
			getPrefs.edit().putInt("sortResultsBy", 2).apply();
			getPrefs.edit().putString("orderResults", "ASC").apply();

			// Backup the contents of the reduced resultsTable, athlete ID must
			// be kept as must their positions
			try {
				resultsDB.open();
				data = resultsDB.returnOldDataTable();
				resultsDB.close();
			} catch (Exception lse) {
				lse.printStackTrace();
			}

			// Restore the preferences
			getPrefs.edit().putInt("sortResultsBy", tmpSort).apply();
			getPrefs.edit().putString("orderResults", tmpOrder).apply();

			SQLiteDatabase dataBaseResults = null;
			try {
				// ---------- Restore resultsTable ---------//
				dataBaseResults = this.openOrCreateDatabase(
						"parkrundb", MODE_PRIVATE, null);
				// One transaction: a failure anywhere below, a failed read above included, leaves
				// scannerTable as it was, to be migrated again on the next launch.
				dataBaseResults.beginTransaction();
				dataBaseResults.execSQL("DROP TABLE IF EXISTS scannerTableOld");
				dataBaseResults
						.execSQL("ALTER TABLE scannerTable RENAME TO scannerTableOld");

				dataBaseResults.execSQL("CREATE TABLE IF NOT EXISTS scannerTable ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "athlete_id INT(8),"
						+ "athlete_position INT(4),"
						+ "note TEXT,"
						+ "time_stamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
						+ "selected INT(1));");

				// ----- Initial transfer
				dataBaseResults
						.execSQL("INSERT INTO scannerTable (_id, selected, note, time_stamp) "
								+ "SELECT  _id, selected, note, time_stamp FROM scannerTableOld");

				// ----- Athlete details transfer
				if (data.size() > 0) {
					for (int i = 0; i < data.size(); i++) {
						String[] tData = data.get(i);
						
						int ID = 0, AP = 0;
						
						// Index 0 is the row _id, 1 the athlete ID and 2 the position; empty
						// fields become 0.
						if (tData[1].equals("") == false) {
							// Drops the first character before parsing, so "X123" gives 123. Any
							// other non-numeric text throws and rolls the migration back.
							ID=Integer.parseInt(tData[1].substring(1));
						}
						if (tData[2].equals("") == false) {
							AP=Integer.parseInt(tData[2].substring(1));
						}

						dataBaseResults
								.execSQL("UPDATE scannerTable SET athlete_id=" + ID
										+ ", athlete_position="
										+ AP + " WHERE _id="
										+ Integer.parseInt(tData[0]) + ";");
					}
				}

				// Reached only after every row has transferred; any earlier exception skips this
				// drop and the version bump.
				dataBaseResults.execSQL("DROP TABLE scannerTableOld");
				dataBaseResults.setTransactionSuccessful();
				dataBaseResults.endTransaction();
				dataBaseResults.close();
				getPrefs.edit().putInt("scannerTableVersion", 4).apply();
				System.out.println("Results table updated and transferred");

			} catch (Exception e2) {
				e2.printStackTrace();
				System.out.println("Results table not updated");
				if (dataBaseResults != null) {
					if (dataBaseResults.inTransaction()) dataBaseResults.endTransaction();
					dataBaseResults.close();
				}

			}

		} else {
			System.out.println("Results table is up to date");

		}

		// Set the sorting setting if none is defined by the user.
		if (getPrefs.contains("sortResultsBy") == false) {
			getPrefs.edit().putInt("sortResultsBy", 0).apply();
		}
	}

	/**
	 * Null until onCreate has run at least once.
	 */
	public static Context getContextOfApplication() {
		return contextOfApplication;
	}

	/**
	 * Offers a database reset when the option is on, there is data, at least five days have passed
	 * since the last reset, it is Friday to Sunday, and the first row is not dated today.
	 */
	protected void checkReset() {
		// This replaces the private preferences from onCreate, so later lookups such as
		// scannerType read the default preferences.
		getPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean checkReset = getPrefs.getBoolean("cbResetDialogue", false);
		long lastReset;
		// Get the day of the week
		String dayOfWeek = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(d);

		if (getPrefs.contains("lastResetDate")) {
			lastReset = getPrefs.getLong("lastResetDate", 1);
		} else {
			// On first run the stored date is now, so no reset is offered for five days.
			getPrefs.edit().putLong("lastResetDate", d.getTime()).apply();
			lastReset = getPrefs.getLong("lastResetDate", 1);
		}

		resultsDB.open();
		ArrayList<String[]> tempData = resultsDB.returnDataTable();
		resultsDB.close();
		int dataCount = tempData.size();

		// Days since the last reset
		int count = (int) ((d.getTime() - lastReset) / DateUtils.DAY_IN_MILLIS);

		// Offer a reset if enabled, there is data and the last reset was a
		// while ago
		if (checkReset == true && dataCount > 0) {
			if (count >= 5) {
				if (dayOfWeek.equals("Friday") || dayOfWeek.equals("Saturday")
						|| dayOfWeek.equals("Sunday")) {
					// Get Date and format correctly
					String fDate = (String) DateFormat.format("dd/MM/yyyy",
							d.getTime());
					// Safe to index row 0 because dataCount is positive; the stamp must begin with
					// dd/MM/yyyy to match.
					if (!tempData.get(0)[4].substring(0, 10)
							.equals(fDate)) {
						resetDatabaseDialogue();
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		d = new Date();
		// Perfrom reset check
		checkReset();
		// Menu must be updated to check for instance of Incident
		invalidateOptionsMenu();
	}

	/**
	 * Method to initialise various components
	 */
	private void initialise() {
		// Buttons
		scanner = (Button) findViewById(R.id.b_menu_scanner);
		tokenSupport = (Button) findViewById(R.id.b_menu_tsupport);
		files = (Button) findViewById(R.id.b_menu_files);
		stopwatch = (Button) findViewById(R.id.b_menu_stopwatch);
		// Set Button Listeners
		scanner.setOnClickListener(this);
		tokenSupport.setOnClickListener(this);
		files.setOnClickListener(this);
		stopwatch.setOnClickListener(this);

	}

	/**
	 * Setup of the dialog warning that the default event is being used
	 */

	public void setUpEventDefaultDialog() {
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.eventDialoge_title)
				.setMessage(R.string.eventDialoge_message)
				.setIcon(R.drawable.ic_alert)
				.setPositiveButton(R.string.eventDialoge_but_pos,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										"com.bramevan.parkrunutilities.EVENTSPARSE");
								startActivity(intent);
							}
						})
				.setNegativeButton(R.string.eventDialoge_but_neg,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		builder.create();
		builder.show();
	}

	/**
	 * Dialog to confirm a reset of the database
	 */
	public void resetDatabaseDialogue() {

		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.resetDialogue_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.resetDialogue_message)
				.setPositiveButton(R.string.resetDialogue_but_pos,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									resultsDB.open();
									resultsDB.emptyTable();
									resultsDB.close();
								} catch (Exception e) {
									Toast.makeText(getBaseContext(),
											"Error!",
											Toast.LENGTH_LONG).show();
									// Returning here leaves lastResetDate unchanged, so the reset
									// is offered again later.
									return;
								}
								try {
									getPrefs.edit()
											.putLong("lastResetDate",
													d.getTime()).apply();
								} catch (Exception e) {
									Toast.makeText(getBaseContext(),
											"Error!",
											Toast.LENGTH_LONG).show();
								} finally {
									// Shown even when saving the reset date failed.
									Toast.makeText(getBaseContext(),
											"DataBase Cleared",
											Toast.LENGTH_LONG).show();
								}
							}
						})
				.setNegativeButton(R.string.resetDialogue_but_neg,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		builder.create();
		builder.show();
	}

	/**
	 * Method to check if the default event is being used based upon the
	 * SharedPreference
	 */

	@SuppressWarnings("unused")
	private void eventlocation() {
		// Open preferences and determine if the user has changed the default
		// preference.
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		String evName = (pref.getString("name", ""));

		// Display alerts
		if (evName.equals("")) {
			setUpEventDefaultDialog();

		}
	}

	@Override
	/**
	 * Click listener for the buttons in the menu
	 */
	public void onClick(View button) {

		switch (button.getId()) {
		case R.id.b_menu_scanner:
			// Scanner activity selection
			if (getPrefs.getBoolean("scannerType", true)) {
				Intent intent = new Intent(
						"com.bramevan.parkrunutilities.BARCODESCANNER");
				startActivity(intent);
			}
			// QR Scanner
			else {
				Intent intent = new Intent(
						"com.bramevan.parkrunutilities.SCANNER");
				startActivity(intent);
			}
			break;

		case R.id.b_menu_tsupport:
			// Token Support activity selection
			Intent intent1 = new Intent(
					"com.bramevan.parkrunutilities.TOKENSUPPORT");
			startActivity(intent1);
			break;

		case R.id.b_menu_stopwatch:
			// Stop Watch activity selection
			Intent intent2 = new Intent(
					"com.bramevan.parkrunutilities.STOPWATCH");
			startActivity(intent2);
			break;

		case R.id.b_menu_files:
			// Results viewer activity selection
			Intent intent3 = new Intent(
					"com.bramevan.parkrunutilities.RESULTSVIEW");
			startActivity(intent3);
			break;

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Sets the XML of the up and over menu
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu_button, menu);
		// Read again, as the event picker may have changed it since onCreate
		country = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(
				getBaseContext()).getString("countryCode", "0"));
		if (country == 85) {
			// Index 3 depends on item order in main_menu_button; reordering the menu changes which
			// item this toggles, shown only for country 85.
			menu.getItem(3).setVisible(true);
		} else {
			menu.getItem(3).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Select appropriate action when menu item selected

		switch (item.getItemId()) {
		case R.id.preferences:
			// Open the preferences of the app
			Intent intent = new Intent("com.bramevan.app.PREFS");
			startActivity(intent);
			break;

		case R.id.help:
			// Open the help screen
			Intent intent1 = new Intent("com.bramevan.app.HELP");
			startActivity(intent1);
			break;

		case R.id.exit:
			// Close this activity
			finish();
			break;

		case R.id.processing:
			// Open the processing screen
			Intent intent3 = new Intent(
					"com.bramevan.parkrunutilities.PROCESSING");
			startActivity(intent3);
			break;

		case R.id.incident:
			// Open incidence reporting help screen
			Intent intent4 = new Intent("com.bramevan.app.INCIDENT");
			startActivity(intent4);
			break;

		case R.id.rateApp:
			final String appName = getPackageName();// application package name

			try {
				// The market scheme needs a store app; without one the web store page is opened
				// instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + appName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ appName)));
			}
			break;

		}
		return false;
	}
}
