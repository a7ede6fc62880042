/*
 * Displays the scanned results stored in the local database as a sortable list, lets the user
 * select, edit, delete or annotate rows, and exports them as a text file that can be saved,
 * emailed, shared or uploaded to Dropbox. onCreate restores the saved sort key and direction
 * through setUpButtons, binds barcodeArrayAdapter to barcodeList and fills that list via
 * getResults, which reads rows through populateData into the shared data field. Every export path
 * calls savefile first, because savefile refreshes data, fileContent, emailContent, fileDirectory
 * and fileName, and the email, share and Dropbox code then read those fields. Edits in progress
 * are kept in SharedPreferences under per-row draft keys that are tracked in prefsList and removed
 * in onStop.
 */
package com.bramevan.parkrunutilities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResultsView extends AppCompatActivity{

    // ------------------------Variable Initialisations
    ArrayList<String[]> data = new ArrayList<>();
    /**
     * Export buttons; their listeners are attached in setUpButtons, which needs these fields found
     * first.
     */
    Button saveB, emailB, dbxB;

    /**
     * Backing list of the adapter and of the row click handler; getResults appends to it, so
     * callers clear it before a reload.
     */
    private ArrayList<Barcode> barcodeList = new ArrayList<>();
    /**
     * Created in onCreate after setUpButtons; getResults calls notifyDataSetChanged on it, so it
     * must exist before the first load.
     */
    ArrayAdapter <Barcode> adapter;
    LinearLayout layoutTitle0, layoutTitle1, layoutTitle2;
    TextView positionTitle, athleteTitle;
    ImageView timeImage, triangle0, triangle1, triangle2;
    /**
     * Row last toggled by a list click; only the item click handler writes it.
     */
    Barcode barcode;
    /**
     * fileName and fileDirectory are set by savefile and then read by the email, share and Dropbox
     * code to find the saved file; fileContent and emailContent are rebuilt by getFileContent;
     * accessToken keeps the Dropbox token between clicks.
     */
    String  emailContent, emailTable, fileName, fileContent, accessToken,
            fileDirectory ;
    /**
     * Captured once when the activity is created, so the file names, the email subject and the
     * Dropbox folder all use this instant even if the screen stays open past midnight.
     */
    Date date = new Date();
    /**
     * order holds the direction the next click on the same title will store, so it is the opposite
     * of the direction in orderResults; today is the yyyyMMdd stamp used in folder and file names.
     */
    String order, today = (String) DateFormat.format("yyyyMMdd",
                date.getTime());

    /**
     * Default shared preferences; they hold the sort settings, user settings such as scannerName,
     * name and defaultEmail, the Dropbox token and the per-row edit drafts.
     */
    SharedPreferences prefs;
    /**
     * Draft keys written during this session, added when a row enters edit mode, so that onStop
     * can remove them.
     */
    ArrayList<String> prefsList = new ArrayList<>();

    // Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together, though only the write permission is
     * checked.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Asks for storage access when write access is not granted. requestPermissions returns at
     * once, so the caller goes on before the user answers.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest
                .permission.WRITE_EXTERNAL_STORAGE);

        // With the permission already granted nothing happens and no dialog is shown.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Leaving the screen discards unsaved edit drafts so they do not prefill the edit fields the
     * next time the list is shown.
     */
    @Override
    protected void onStop(){
        super.onStop();
        int size = prefsList.size();

        //Remove the stored edit values of this session
        if(size > 0) {
            // A key listed twice is removed twice; removing a key that is absent has no effect.
            for (int i = 0; i < size; i++) {
                String pref = prefsList.get(i);
                prefs.edit().remove(pref).apply();
                System.out.println("Pref deleted = " + pref);
            }
        }
    }


    // -----------------------------onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or they return null.
        setContentView(R.layout.activity_results_view);

        //Initiate Views
        saveB           =  (Button) findViewById(R.id.bSaveFile);
        emailB          =  (Button) findViewById(R.id.bEmail);
        dbxB            =  (Button) findViewById(R.id.bDropBoxFile);


        // Sort header views; setUpButtons and clearButtons recolour them and show or rotate the
        // triangles.
        positionTitle   = (TextView) findViewById(R.id.positionTitle);
        athleteTitle    = (TextView) findViewById(R.id.athleteTitle);
        timeImage       = (ImageView) findViewById(R.id.sortByTime);
        triangle0       = (ImageView) findViewById(R.id.triangle0);
        triangle1       = (ImageView) findViewById(R.id.triangle1);
        triangle2       = (ImageView) findViewById(R.id.triangle2);
        layoutTitle0    = (LinearLayout) findViewById(R.id.layoutTitle0);
        layoutTitle1    = (LinearLayout) findViewById(R.id.layoutTitle1);
        layoutTitle2    = (LinearLayout) findViewById(R.id.layoutTitle2);

        //DEFAULT SHARES PREFERENCES
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        //Initiate Buttons
        setUpButtons();

        //DisplayData
        adapter = new barcodeArrayAdapter(this, 0, barcodeList);
        // The adapter is attached before getResults so the first notifyDataSetChanged redraws a
        // list that is already bound.
        ListView listViewBarcode = (ListView) findViewById(
                R.id.listViewBarcodes);
        listViewBarcode.setAdapter(adapter);


        // A tap toggles the row's selected flag, stores it in the database by the row's id and
        // recolours the view at once, without waiting for the adapter to redraw.
        listViewBarcode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id ) {
                // position comes from the ListView, which matches the index in barcodeList because
                // the adapter is built on that list.
                barcode = barcodeList.get(position);
                // 0 means unselected; selecting paints the row orange and writes 1.
                if(barcode.getSelected()==0){
                    view.setBackgroundColor(getResources().getColor(R.color
                            .pr_orange));
                    barcode.setSelected(1);

                    // A new database helper is opened and closed for each tap, so no connection is
                    // held between taps.
                    SqlDatabase entry = new SqlDatabase(getApplicationContext
                            ());
                    entry.open();
                    entry.updateEntry(barcode.getId(),1);
                    entry.close();

                }else{
                    // Unselected rows alternate colours by index: even rows light purple, odd rows
                    // purple, e.g. a row at index 3 turns purple when it is deselected.
                    if (position % 2 == 0) {
                            view.setBackgroundColor(getResources().getColor(R.color
                                    .pr_lightPurple));
                    } else {
                        view.setBackgroundColor(getResources().getColor(R.color
                                .pr_purple));
                    }

                    barcode.setSelected(0);

                        SqlDatabase entry = new SqlDatabase(getApplicationContext
                                ());
                        entry.open();
                        entry.updateEntry(barcode.getId(),0);
                        entry.close();
                }

            }
        });
        // First load of the list; it reads the database through populateData.
        getResults();
    }// --------------------------------End onCreate

    // -------------------------------------------FUNCTIONS

    //Get Results for display
    public void populateData(){
        // On SQLException only a toast is shown, and data keeps its previous value, which is empty
        // before the first successful read.
        //Query database for contents and store in string array
        SqlDatabase dbtable = new SqlDatabase(this);
        // Fills data with one String array per stored row; the callers index columns 0 to 5.
        try {
            dbtable.open();

            // Replaces the list instead of appending to it, so data always mirrors the last
            // successful read.
            data = dbtable.returnDataTable();
        }catch(SQLException e){
            //Error opening or reading the database
            Toast.makeText(this, "There was an error getting data",
                    Toast.LENGTH_SHORT).show();
        } finally {
            // Runs on both paths, so the helper is closed even when opening or reading fails.
            dbtable.close();
        }
    }

    /**
     * Appends one Barcode per database row to barcodeList without clearing it first. Columns used:
     * 0 id, 1 athlete, 2 position, 3 note, 5 selected. Columns 0 and 5 must be numeric text or
     * parseInt throws. Empty position or athlete is shown as "-", and no row starts in edit mode.
     */
    public void getResults(){
        // Refreshes data first, so the list reflects the current table and not an earlier read.
        populateData();
        int size = data.size();
        // With an empty table the list is left as it is; callers that reload clear barcodeList
        // before calling this.
        if(size>0) { //Only add to display if data returned
            //Print to listviewBarcode from ArrayList;
            for (int row = 0; row < size; row++) {
                //Add rows to Adapter
                String[] dataRow = data.get(row);
                String athlete = dataRow[1];
                String position = dataRow[2];
                String note = dataRow[3];
                // The selected flag in column 5 becomes the Barcode's selected value, which
                // getView uses to paint the row orange.
                int selected = Integer.parseInt(dataRow[5]);
                int id = Integer.parseInt(dataRow[0]);


                //Establish if barcode='', add '-' for display purpose
                if (athlete.equals("")) { athlete = "-";}
                if (position.equals("")) {position = "-";}

                // Order of arguments is athlete, position, note, selected, database id, then 0.
                Barcode rowBarcode = new Barcode(athlete,
                        position, note, selected, id, 0);
                //Add the row to the barcodeList
                barcodeList.add(rowBarcode);
            } //For Loop of data. Only adds to barcodeList if data exists
        }else{
            System.out.println("Database is empty");
        }
        //notify the changes for the array adapter.
        adapter.notifyDataSetChanged();
    }

    //Save Results to file
    public void savefile(String title) {

        // Must run first: it reloads data and rebuilds fileContent and emailContent, which the
        // callers of savefile read afterwards.
        getFileContent();

        // Relative folder per day, e.g. "parkrun Data/" plus today plus "/"; the email, share and
        // Dropbox code add it to the external storage root.
        fileDirectory = "parkrun Data/" + today  + "/";

        //Set filename with ScannerName included if prefs
        if (prefs.contains("scannerName")) {
            // A stored but empty scannerName gives the plain name, e.g. "Barcode_" + today +
            // ".txt".
            if (prefs.getString("scannerName", "").equals("")) {
                fileName = prefs.getString("scannerName", "") + "Barcode_" +
                        today +
                        title + ".txt";

            } else { // There is a SCanner name and store in file data
                // With scannerName "Gate" and title "_backup" the name is "Gate_Barcode_" + today
                // + "_backup.txt".
                fileName = prefs.getString("scannerName", "") + "_Barcode_"
                        + today + title + ".txt";
            }
        } else { //No scanner Name entered.
            // The title argument lets the backup made before a clear keep a name apart from the
            // normal export.
            fileName = "Barcode_" + today + title + ".txt";
        }

        // Receives the folder, the name and the text built by getFileContent; the email and
        // Dropbox code later expect the file at external storage root plus fileDirectory plus
        // fileName.
        FileOut file = new FileOut();
        file.saveOutputFile(fileDirectory, fileName, fileContent);
    }

    /**
     * Builds the file text and the HTML email body in one pass over the table, so both always come
     * from the same read.
     */
    public void getFileContent() {
        String comma = ",";
        String crLF = "\r\n";
        String hyphen = "-";

        // Re-reads the table so export includes rows added since the list was loaded.
        populateData();
        fileContent = "";
        emailContent = "";

        // populateData keeps the old list on failure, so this branch runs only when
        // returnDataTable itself hands back null.
        if (data != null) {
            for (int row = 0; row < data.size(); row++) {
                String[] dataRow = data.get(row);
                String athlete = dataRow[1];
                String position = dataRow[2];
                String note = dataRow[3];

                //Establish if barcode='', add '-' for display purpose
                if (athlete.equals("")) {
                    athlete = hyphen;
                }
                if (position.equals("")) {
                    position = hyphen;
                }

                //FileContent

                String fileRow;

                // Only rows with both a position and an athlete reach the file. Athlete A1234 and
                // position P0012 give "A1234,P0012," followed by column 4 of the row and CRLF.
                if (athlete.equals(hyphen) || position.equals(hyphen)) {
                    fileRow = ""; //Only complete rows go to the file
                } else {
                    fileRow = athlete
                            + comma
                            + position
                            + comma
                            + dataRow[4]
                            + crLF;

                }

                // Incomplete rows add an empty string, so they leave no blank line in the file.
                fileContent = fileContent + fileRow;


                //Email Content
                String emailRow = "";
                // No email row is written when the note is "-" and the athlete and position are
                // both present or both missing. Any other note, or exactly one missing field,
                // produces a row.
                if(note.equals(hyphen) &&
                        (!athlete.equals(hyphen) ||
                        position.equals(hyphen)) &&
                        (!position.equals(hyphen) ||
                        athlete.equals(hyphen))){} //No Action
                else { //One has missing data or a note
                    // Athlete A1234 with no position and note "-" gives "<br>-, A1234, " then
                    // column 4, then ", Note: -</br>" and CRLF.
                    emailRow = "<br>" + position + ", " + athlete + ", "
                            + dataRow[4] +
                            ", " + "Note: " + note + "</br>" + crLF;
                }
                emailContent = emailContent + emailRow;
            }//For
        }else{ //if data is null
            Toast.makeText(this, "There is no data to save",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets every header to white and hides all three triangles at rotation 0, so only the newly
     * chosen sort key is shown afterwards.
     */
    public void clearButtons(){
        positionTitle.setTextColor(getResources().getColor(R.color.white));
        athleteTitle.setTextColor(getResources().getColor(R.color.white));
        timeImage.setColorFilter(null);
        triangle0.setVisibility(View.INVISIBLE);
        triangle1.setVisibility(View.INVISIBLE);
        triangle2.setVisibility(View.INVISIBLE);
        triangle0.setRotation(0);
        triangle1.setRotation(0);
        triangle2.setRotation(0);
    }
    /**
     * titleBy is 0 for position, 1 for athlete and 2 for time. The chosen key and direction are
     * written to sortResultsBy and orderResults before getResults reloads the list, and the
     * triangle shows the direction that was stored.
     */
    public void titleActions(int titleBy){
        //If new sort by for this run or at app open
        if(prefs.getInt("sortResultsBy", 0) != titleBy) {
            // A new key always starts ascending, and its triangle is shown at rotation 0.
            order = "ASC";
            prefs.edit().putInt("sortResultsBy", titleBy).apply();
            prefs.edit().putString("orderResults", order).apply();
            // getResults appends, so the old rows must be removed before the reload at the end.
            barcodeList.clear();
            //also change triangle
            clearButtons();
            switch (titleBy) {
                case 0:
                    triangle0.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    triangle1.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    triangle2.setVisibility(View.VISIBLE);
                    break;

            }
            // Set so that the next click on the same title goes through the DESC branch below and
            // switches to descending.
            order = "DESC";
        }else { //If same sort by
            // Writes the current value of order before flipping it, so order again holds the
            // direction the next click will store.
            prefs.edit().putString("orderResults", order).apply();
            barcodeList.clear();

            // Trace: after a new key stored ASC, order is DESC; the next click stores DESC and
            // turns the triangle to -180; the click after that stores ASC and turns it back to 0.
            if (order.equals("DESC")) {
                order = "ASC";
                switch (titleBy) {
                    case 0:
                        triangle0.animate().rotation(-180).setDuration(300);
                        break;
                    case 1:
                        triangle1.animate().rotation(-180).setDuration(300);
                        break;
                    case 2:
                        triangle2.animate().rotation(-180).setDuration(300);
                        break;
                }
            } else {
                order = "DESC";
                switch (titleBy) {
                    case 0:
                        triangle0.animate().rotation(0).setDuration(300);
                        break;
                    case 1:
                        triangle1.animate().rotation(0).setDuration(300);
                        break;
                    case 2:
                        triangle2.animate().rotation(0).setDuration(300);
                        break;
                }
            }
        }
        //Call the Results
        getResults();

    }


    /**
     * Sets default sort settings on first use, paints the header of the saved sort key, then
     * attaches every button listener; onCreate must find all views before calling this.
     */
    public void setUpButtons() {
        //Load Preferences to SharedPreferences
        if (!prefs.contains("sortResultsBy")) {
            //default is sort by position
            prefs.edit().putInt("sortResultsBy", 0).apply();
        }

        if (!prefs.contains("orderResults")) {
            prefs.edit().putString("orderResults", "ASC").apply();
        }

        // Both keys were written just above if absent, so the empty default is not reached on this
        // path.
        order = prefs.getString("orderResults", "");

        //Set the triangle to the order value.
        // Has to be reversed as first click of title will reverse it
        if(order.equals("DESC")){
            // order is inverted to hold the opposite of the stored direction, which titleActions
            // expects; e.g. stored DESC leaves order as ASC.
            order="ASC";
        }else{
            order="DESC";
        }

        //Set up first color change and triangle display
        int titleBy =  prefs.getInt("sortResultsBy", 0);
        // A triangle at -180 stands for a stored DESC, in step with the rotations titleActions
        // uses.
        switch (titleBy){
            case 0:
                positionTitle.setTextColor(getResources().getColor(R.color.pr_orange));
                triangle0.setVisibility(View.VISIBLE);
                if(order.equals("ASC")) {
                    triangle0.setRotation(-180);
                }
                break;
            case 1:
                athleteTitle.setTextColor(getResources().getColor(R.color.pr_orange));
                triangle1.setVisibility(View.VISIBLE);
                if(order.equals("ASC")) {
                    triangle1.setRotation(-180);
                }
                break;
            case 2:
                timeImage.setColorFilter(ContextCompat.getColor(this, R.color.pr_orange));
                triangle2.setVisibility(View.VISIBLE);
                if(order.equals("ASC")) {
                    triangle2.setRotation(-180);
                }
                break;
            // A stored key outside 0 to 2 only colours the position header and shows no triangle.
            default:
                positionTitle.setTextColor(getResources().getColor(R.color.pr_orange));
        }


        // Each header click first re-sorts through titleActions and only then paints its own title
        // orange, because a change of key runs clearButtons, which turns every title white.
        layoutTitle0.setOnClickListener(new View.OnClickListener(){


            @Override
            public void onClick(View v){
                // Key 0 is position; the listeners below pass 1 for athlete and 2 for time.
                titleActions(0);

                //Set Orange
                positionTitle.setTextColor(getResources().getColor(R.color.pr_orange));
            }
        });

        layoutTitle1.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                titleActions(1);
                //Set Orange
                athleteTitle.setTextColor(getResources().getColor(R.color.pr_orange));
            }
        });

        layoutTitle2.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                titleActions(2);

                //Set Orange
                timeImage.setColorFilter
                        (ContextCompat.getColor(getApplicationContext(),
                                R.color.pr_orange));
            }
        });


        // ----------------------------------------------------SaveB

        saveB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Stop exception opening external store
                verifyStoragePermissions(ResultsView.this);

                // Checks the rows from the last read; savefile reads the table again before
                // writing.
                if (data.size() != 0) {
                    savefile("");
                    Toast.makeText(ResultsView.this, "File Saved",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ResultsView.this, "There is no data to " +
                            "Save", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //---------------------------------------------------- EndSaveB



        //---------------------------------------------------- Email button
        emailB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Stop exception opening external store
                verifyStoragePermissions(ResultsView.this);

                if (data.size() != 0) {
                    // Writes the export and sets fileDirectory, fileName and emailContent, all
                    // used below.
                    savefile("");

                    String eSubject, eRecipient;
                    String[] recipients;

                    // Same file location that FileOut was given: external storage root plus the
                    // folder and name set by savefile.
                    File root = Environment.getExternalStorageDirectory();
                    String pathToFile = root.getAbsolutePath() + "/" + fileDirectory + fileName;

                    String name = prefs.getString("name", "");

                    eSubject = name + " parkrun barcodes " +
                            DateFormat.format("EEEE d MMMM yyyy ", date
                                    .getTime());

                    eRecipient = prefs.getString("defaultEmail", "");
                    //recipients must be String[]
                    recipients = new String[]{eRecipient};


                    // The explanatory paragraph is added only when some row needed a mention, so a
                    // clean export has just the signature.
                    if (!emailContent.equals("")) {
                        emailContent = "<p>Further information: \n\n" +
                                "The results below either have missing data or had notes assigned." +
                                " Lines that include both a position 'P' and athlete number 'A' have" +
                                " been included in the attached text file that should be uploaded to" +
                                " webFMS.</p>" + " " + "\n\n" + emailContent;        //CRLF plus space for html seperation
                    }

                    FileOut email = new FileOut();

                    // The signature is appended after the paragraph, so it closes the email body.
                    emailContent = emailContent + email.emailSignature();

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    emailIntent.setType("plain/text");

                    File fileLocation = new File(root, fileDirectory + fileName);
                    // Above API 23 the file is shared through FileProvider, whose authority string
                    // must match the provider declared for the app; lower levels pass a plain file
                    // URI.
                    if (Build.VERSION.SDK_INT > 23) {
                        Uri path = FileProvider.getUriForFile(getApplicationContext(), "com.bramevan" +
                                ".parkrunutilities.fileprovider", fileLocation);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                    }
                    else{ //sdk 23 or lower
                        System.out.println(Uri.parse("file://" + pathToFile));
                        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + pathToFile));
                    }

                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                    // A default address of one character or less is treated as not set, so no
                    // recipient is filled in.
                    if (recipients[0].length() > 1){ //If default Email,
                        emailIntent.putExtra
                            (Intent.EXTRA_EMAIL, recipients);
                    }


                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, eSubject);
                    // Replaces the empty EXTRA_TEXT set above with the HTML body rendered as
                    // styled text.
                    emailIntent.putExtra(Intent.EXTRA_TEXT,
                            Html.fromHtml(emailContent));
                    startActivity(emailIntent);

                } else {
                    Toast.makeText(ResultsView.this, "There is no data to Email",
                            Toast.LENGTH_SHORT).show();
                }
                
            }
        });


        //---------------------------------------- Dropbox Button
        dbxB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Stop exception opening external store
                verifyStoragePermissions(ResultsView.this);

                // Upload only happens after a fresh export, so the file exists at the path used
                // below.
                if (data.size() != 0) {
                    savefile("");

                    //Try to authenticate. Is needed here as if it isnt possible, it will return
                    //Null still and then go to dbx setup, even if it has worked.
                    if (prefs.contains("access-token")) {
                        // A stored token, even an empty one, makes the field non-null, so the
                        // sign-in flow below is skipped.
                        accessToken = prefs.getString("access-token", "");
                    }

                    //Null cannot be put into prefs, so have to declare here and only in this onclick
                    if (accessToken == null){
                        // Reads the token the Dropbox sign-in flow left behind; it is stored so
                        // later clicks skip this step.
                        accessToken = Auth.getOAuth2Token();   //returns Null unless synced and referer
                        if(accessToken != null) {
                            prefs.edit().putString("access-token", accessToken).apply();
                        }
                    }else{
                        // Writes the token back unchanged.
                        prefs.edit().putString("access-token", accessToken).apply();
                    }


                    // Without a token the user is sent to the setup screen; the upload waits for a
                    // later click.
                    if (accessToken == null) { //Token is null
                        Intent intent = new Intent(getBaseContext(), DropboxSetup.class);
                        startActivity(intent);
                    } else{ //If access Token found, begin Upload
                        DbxClientV2 client;

                        client = DropboxClient.getClient(accessToken);

                        // Create a Directory Path
                        String dbxFolder = "/" + DateFormat.format("yyyyMMdd", date.getTime()).toString() + "/";

                        //File to upload
                        File file = new File(Environment.getExternalStorageDirectory(), fileDirectory + fileName);

                        // The folder is "/" plus the same yyyyMMdd stamp used for the local
                        // folder, so remote and local exports share the day's name.
                        new UploadTask(client, file, dbxFolder, ResultsView.this).execute();
                    }
                } else {
                        Toast.makeText(ResultsView.this, "There is no data to Save",
                                Toast.LENGTH_SHORT).show();
                    }
                }

        });
    }


    //Clear Database Dialog
    public void setUpClearDialog(){

        // Confirms before emptying the results table, and saves a backup first when the
        // cbResetBackup setting is on, which is the default.
        final AlertDialog.Builder dialogBox = new AlertDialog.Builder(this);

        dialogBox.setTitle(R.string.clear_sql)
                .setMessage(R.string.clear_sql_message)
                .setIcon(R.drawable.ic_alert)

                .setPositiveButton(R.string.clear_sql_but_pos,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The backup has to be written before clearScannerDatabase, since savefile
                        // reads the table that is about to be emptied.
                        if(prefs.getBoolean("cbResetBackup", true)){
                            verifyStoragePermissions(ResultsView.this);
                            savefile("_backup");
                            Toast.makeText(getApplicationContext(), "Backup File " +
                                    "Saved", Toast.LENGTH_SHORT).show();
                        }
                        // After this data is empty, so the save, email, share and Dropbox actions
                        // report that there is nothing to export.
                        clearScannerDatabase();

                        //Ensure listViewBarcode Cleared
                        barcodeList.clear();
                        // The table is now empty, so the list is cleared directly instead of being
                        // reloaded from it.
                        adapter.notifyDataSetChanged();
                    }
                })

                .setNegativeButton(R.string.clear_sql_but_neg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Do nothing
                    }
                });

        // Create and show the AlertDialog
        dialogBox.create();
        // Builds and shows the dialog; the buttons act only through the listeners above.
        dialogBox.show();
    }

    /**
     * Empties the results table and records when that happened; the success toast depends on the
     * cleared flag so a failure shows only "Error!".
     */
    public void clearScannerDatabase(){
        boolean cleared = false;

        //Clear DataBase
        try{
            SqlDatabase clearContents = new SqlDatabase(this);
            clearContents.open();
            clearContents.emptyTable();
            clearContents.close();
            // Set only after emptyTable and close both return, so a failure at any step leaves it
            // false.
            cleared = true;

            // The reset time is stored as epoch milliseconds of the moment of clearing.
            prefs.edit().putLong("lastResetDate", new Date().getTime()).apply();
            // Keeps the in-memory rows in step with the empty table, which the data.size() checks
            // in the export code rely on.
            data.clear();


        }catch(Exception e){
            Toast.makeText(this, "Error!", Toast.LENGTH_LONG).show();

        }finally{
            //Only report cleared once the table has been emptied
            if(cleared) {
                Toast.makeText(this, "DataBase Cleared", Toast.LENGTH_LONG).show();
            }
        }
    }



    /**
     * Like the email button, but it offers every app that accepts a text/plain share through a
     * chooser, and the subject is the file name, prefixed with the user's name when one is set.
     */
    public void shareData() {
        //Stop exception opening external store
        verifyStoragePermissions(this);

        System.out.println(data.size());
        if (data.size() != 0) {
            savefile("");

            String eSubject;
            String[] recipients;

            File root = Environment.getExternalStorageDirectory();
            String pathToFile = root.getAbsolutePath() + "/" + fileDirectory + fileName;

            String name = prefs.getString("name", "");

            // With name "Sam" and file name "Barcode_" + today + ".txt", the subject becomes
            // "Sam_Barcode_" + today + ".txt".
            if(!name.equals("")){
                eSubject = name + "_" + fileName;


            }else{
                eSubject = fileName;
            }

            recipients = new String[]{prefs.getString("defaultEmail","")};

            // Same paragraph as the email button but without the p tags; Html.fromHtml later still
            // renders the br tags of each row.
            if (!emailContent.equals("")) {
                emailContent = "Further information: \n\n" +
                        "The results below either have missing data or" +
                        " had notes assigned." +
                        " Lines that include both a position 'P' and athlete" +
                        " number 'A' have" +
                        " been included in the attached text file that " +
                        "should" +
                        " be uploaded to" +
                        " webFMS." + " " + "\n\n" + emailContent;        //CRLF plus space for html seperation
            }

            FileOut email = new FileOut();
            emailContent = emailContent + email.emailSignature();

            Intent send = new Intent(Intent.ACTION_SEND);
            send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            File fileLocation = new File(root, fileDirectory + fileName);

            send.setType("text/plain");

            // Same API split as the email button; only read permission is granted to the receiving
            // app here.
            if (Build.VERSION.SDK_INT > 23) {
                Uri path = FileProvider.getUriForFile(this, "com.bramevan.parkrunutilities" +
                        ".fileprovider", fileLocation);
                send.putExtra(Intent.EXTRA_STREAM, path);
            }else{
                System.out.println(Uri.parse("file://" + pathToFile));
                send.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + pathToFile));
            }

            if (recipients[0].length() > 1) { //IF default Email:
                send.putExtra
                        (Intent.EXTRA_EMAIL, recipients);
            }

            send.putExtra(Intent.EXTRA_SUBJECT, eSubject);
            send.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailContent));
            // The chooser lets the user pick the receiving app each time.
            startActivity(Intent.createChooser(send, "Share File"));

        } else {
            Toast.makeText(ResultsView.this, "There is no data to Send",
                    Toast.LENGTH_SHORT).show();
        }

        }

    //--------------------------------------------BUTTONS

    // -----------------------option Menu--------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflates the menu that offers share, clear, help, settings and exit.
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.resultslist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Each id starts one action; ids not listed fall through to the final return.
        switch (item.getItemId()){
            case R.id.results_share:
                shareData();
                break;
            case R.id.cleardb:
                setUpClearDialog();
                break;
            case R.id.help:
                // Help and settings open by implicit action string, so some activity must declare
                // those actions or startActivity throws.
                startActivity(new Intent("com.bramevan.app.HELP"));
                break;
            case R.id.preferences:
                startActivity(new Intent("com.bramevan.app.PREFS"));
                break;
            case R.id.exit:
                finish();
                break;

        }
        // Returns false even after handling the item.
        return false;
    }

    //----------------------Dialog--------------------

    public void deleteAlertDialogue(final int itemToDelete, final int barcodeListItem) {

        // itemToDelete is the database id and barcodeListItem the adapter index; both are needed
        // because the row is removed from the table and from the list.
        AlertDialog.Builder dialogBuilder =  new AlertDialog.Builder(this);

        //----------------Delete Dialog ----------------------------------

        dialogBuilder
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Delete this results row?")
                .setMessage("Are you sure you want to permanently delete" +
                        " this entry?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User clicked OK button
                        try {
                            SqlDatabase ent = new SqlDatabase(getApplicationContext());
                            ent.open();

                            // Deletion in the table comes first; if it throws, the catch skips the
                            // list removal, so the list is not changed when the table isn't.
                            ent.deleteEntry(itemToDelete);
                            ent.close();

                            // Removes by index, using the position captured when the row was
                            // drawn.
                            barcodeList.remove(barcodeListItem);
                            System.out.println(barcodeListItem);
                            Toast.makeText(ResultsView.this, "Result removed", Toast
                                    .LENGTH_LONG).show();
                        }catch(Exception e){
                            System.out.println(e);
                            Toast.makeText(ResultsView.this, "Error", Toast
                                    .LENGTH_LONG).show();
                        }
                        // Redraws on success and on failure alike.
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Shows a confirmation listing only the fields that changed, then writes them to the database,
     * the Barcode and the row. Positions are stored as "P" plus four digits, so "7" becomes
     * "P0007". Athletes are stored as "A" plus the entry; an empty athlete is stored as 0 and
     * shown as "-".
     */
    public void updateEntry(final String edPosition, final
                            String edAthlete, final String originalPos, final String
                            originalAth, final int itemToChange, final Barcode
                            barcode, final LinearLayout editableLayout, final
    String prefsPosName, final String prefsAthName, final EditText
                                    ed_position, final EditText ed_athlete, final
    View view){

        // Used only in the confirmation text; the value written to the database is built again in
        // the Yes handler.
        String newAth = "A" + edAthlete;

        String groupBoxMessage;
        String originalAthText;
        String originalPosText;

        //Show blank originals as unknown
        if(originalAth.equals("")){
            originalAthText = "Unkown";
        }else{
            originalAthText = "A" + originalAth;
        }
        if(originalPos.equals("")){
            originalPosText = "Unkown";
        }else{
            originalPosText = "P" + originalPos;
        }
        groupBoxMessage = "You are about to make the following changes: \n\n";

        // The position line uses the parsed number padded to four digits, e.g. "12" shows as "New
        // Position: P0012".
        if (!originalPos.equals(edPosition)){
            groupBoxMessage = "You are about to make the following changes: \n\n" +
                    "Original Position: " + originalPosText + "\nNew Position: " +
                    "P" + String.format("%04d", Integer.parseInt(edPosition));
        }
        // A blank line separates the position and athlete parts only when both changed.
        if(!originalPos.equals(edPosition) && !originalAth.equals(edAthlete)){
            groupBoxMessage = groupBoxMessage + "\n\n";
        }
        if (!originalAth.equals(edAthlete)) {
            groupBoxMessage = groupBoxMessage + "Original Athlete: "
                    + originalAthText + "\nNew Athlete: " + newAth;
        }



        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Make these changes?")
                .setMessage(groupBoxMessage)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User clicked OK button
                        try {

                            String athleteEntry;
                            // An empty athlete is stored as "A0" but shown as "-" in the list.
                            if(!edAthlete.equals("")){
                                athleteEntry = "A" + edAthlete;
                            }else{
                                // editEntry parses a prefixed number; 0 is the stored "no athlete"
                                athleteEntry = "A0";
                            }

                            SqlDatabase ent = new SqlDatabase(getApplicationContext());
                            ent.open();
                            // Position is zero-padded to four digits, so "7" is stored as "P0007",
                            // the same form getView strips back to digits.
                            ent.editEntry(itemToChange, "P" + String.format("%04d",
                                    Integer.parseInt(edPosition)), athleteEntry);
                            ent.close();

                            // The Barcode is updated only after the database write returned, so a
                            // failed write leaves the row showing its old values.
                            barcode.setPosition("P" + String.format("%04d",Integer
                                    .parseInt(edPosition)));
                            if(!edAthlete.equals("")){
                                barcode.setBarcode("A" + edAthlete);
                            }else{
                                barcode.setBarcode("-");
                            }

                            // Leaving edit state here keeps the editor from reopening when the
                            // adapter redraws the row.
                            barcode.setEdit(0);
                            adapter.notifyDataSetChanged();

                            // Hides the editor, drops the drafts and resets the fields from the
                            // values just saved.
                            clearScreen
                                    (editableLayout, prefsPosName, prefsAthName,ed_position,
                                            ed_athlete
                                            , view, barcode);
                            Toast.makeText(ResultsView.this, "Results updated",
                                    Toast.LENGTH_SHORT).show();

                        }catch(Exception e){
                            Toast.makeText(ResultsView.this, "There was an error making the change",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Closes a row's editor: hides it, clears the edit flag, removes the two draft keys and hides
     * the keyboard. Called on cancel, on a second tap of the edit icon and after a saved change.
     */
    public void clearScreen(LinearLayout editableLayout, String textViewID1, String textViewID2, EditText ed_position,
                            EditText ed_athlete, View view, Barcode barcode ){
        // GONE also lets the edit icon handler tell on the next tap that the editor is closed.
        editableLayout.setVisibility(View.GONE);

        barcode.setEdit(0);
        // textViewID1 and textViewID2 are the draft keys for position and athlete, not view ids.
        prefs.edit().remove(textViewID1).apply();
        prefs.edit().remove(textViewID2).apply();

        // Drops the leading prefix letter; a "-" value becomes an empty field.
        ed_position.setText(barcode.getPosition().substring(1));
        ed_athlete.setText(barcode.getBarcode().substring(1));

        ed_position.clearFocus();
        ed_athlete.clearFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(),0);
    }


    //Custom ArrayAdapter class
    class barcodeArrayAdapter extends ArrayAdapter<Barcode> {
        /**
         * Context used for the inflater in getView.
         */
        private Context context;
        private List<Barcode> barcodeEntry;

        //Constructor
        public barcodeArrayAdapter(Context context, int resource,
                                   ArrayList<Barcode> objects) {
            super(context, resource, objects);

            // barcodeEntry is the same list as barcodeList, so removals in the activity show up
            // here.
            this.context = context;
            this.barcodeEntry = objects;
        }

        /**
         * These names are shared by every row of the adapter, not held per row; each is set and
         * read within one call. The draft keys are held per row in getView.
         */
        String originalPos, edPosition, originalAth, edAthlete;

        /**
         * A new row view is inflated on each call, and every listener below is bound to this view
         * and this entry.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //get the barcode we are displaying
            Barcode entry = barcodeEntry.get(position);
            // Draft keys of this row. The spelling must match wherever they are read.
            final String prefsPosName = "position" + entry.getId(), prefsAthName = "athelete" + entry.getId();

            //get the inflater and inflate the xml layout for each item
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the list sets the row's layout size.
            View view = inflater.inflate(R.layout.result_info, null);

            final TextView position_tv = (TextView) view.findViewById(R.id.textViewPosition);
            final TextView athlete_tv = (TextView) view.findViewById(R.id.textViewAthlete);
            final TextView note_tv = (TextView) view.findViewById(R.id.textViewNote);
            ImageView deleteIV = (ImageView) view.findViewById(R.id.deleteResultButton);
            final ImageView expandNote = (ImageView) view.findViewById(R.id.imageViewExpand);
            ImageView edit = (ImageView) view.findViewById(R.id.imageViewEdit);
            final LinearLayout editableLinearLayout = (LinearLayout) view.findViewById(R.id
                    .editableLayout);
            final EditText ed_position = (EditText) view.findViewById(R.id.et_results_position);
            final EditText ed_athlete = (EditText) view.findViewById(R.id.et_results_athlete);
            ImageView tickButton = (ImageView) view.findViewById(R.id.tickButton);
            ImageView crossButton = (ImageView) view.findViewById(R.id.crossButton);



            //Initial Expanded Icon view:
            expandNote.setRotation(-90);


            //Set Text view
            if (!entry.getPosition().equals("-")) {
                // Strips the "P" or "A" prefix for the edit fields; "-" means no value and gives
                // an empty field.
                originalPos = entry.getPosition().substring(1);
            } else {
                originalPos = "";
            }
            if (!entry.getBarcode().equals("-")) {
                originalAth = entry.getBarcode().substring(1);
            } else {
                originalAth = "";
            }
            position_tv.setText(entry.getPosition());
            athlete_tv.setText(entry.getBarcode());
            ed_position.setText(originalPos);
            ed_athlete.setText(originalAth);

            //Set the Row Color intially and at first setBackgroundColor

            if (position % 2 == 0) {
                // Even rows are light purple; odd rows keep the layout's own background unless
                // they are selected.
                view.setBackgroundColor(getResources().getColor(R.color
                        .pr_lightPurple));
            }
            // Selection wins over the alternating colour because it is applied last.
            if (entry.getSelected() == 1) {
                view.setBackgroundColor(getResources().getColor(R.color
                        .pr_orange));
            }

            //If note is blank, do not show text_view
            if (!entry.getNote().equals("-")) {
                // "-" stands for no note; the note line and its expand arrow are hidden then.
                note_tv.setText("Note: " + entry.getNote());
            } else {
                note_tv.setVisibility(View.GONE);
                expandNote.setVisibility(View.INVISIBLE);
            }

            // Edit state lives on the Barcode, so a row redrawn while being edited reopens its
            // editor.
            if(entry.getEdit() == 1){
                editableLinearLayout.setVisibility(View.VISIBLE);

                //EditPosition
                // A draft saved while typing wins over the database value when the row is redrawn
                // in edit state.
                if(prefs.contains(prefsPosName)){
                    ed_position.setText(prefs.getString(prefsPosName,""));
                }else{ //if no value stored just add original.
                    ed_position.setText(originalPos);
                }

                //EditAthlete
                if(prefs.contains(prefsAthName)){
                    ed_athlete.setText(prefs.getString(prefsAthName,""));
                }else{
                    ed_athlete.setText(originalAth);
                }
            }

            // Validates the edit before asking for confirmation: a position is required, an
            // athlete cannot be cleared once set, and an edit that changes nothing is refused.
            tickButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int itemToChange = entry.getId();

                    edPosition = ed_position.getText().toString();
                    edAthlete  = ed_athlete.getText().toString();

                    // Re-derives the originals from the entry because the shared fields may hold
                    // another row's values; the position is padded, e.g. "P0012" gives "0012".
                    if (!entry.getPosition().equals("-")) {
                        originalPos = String.format("%04d", Integer
                                .parseInt(entry.getPosition().substring(1)));
                    }else{
                        originalPos = "";
                    }
                    if (!entry.getBarcode().equals("-")) {
                        originalAth = entry.getBarcode().substring(1);
                    }else{
                        originalAth = "";
                    }

                    // An empty position ends here with a toast; nothing is written.
                    if (!edPosition.equals("")) {
                        // Clearing an existing athlete is refused; the user is told to delete the
                        // whole row instead.
                        if(edAthlete.equals("") && !originalAth.equals("")){
                            Toast.makeText(ResultsView.this, "The original entry had " +
                                            "an athlete assigned to this position, if you want" +
                                            " to remove the athlete from the position, delete" +
                                            " the entire row",
                                    Toast.LENGTH_LONG).show();
                        }else{
                            // Typed "12" is padded to "0012" before comparing, so it equals a
                            // stored "P0012" and, with the same athlete, counts as no change.
                            if(edAthlete.equals(originalAth) && String.format
                                    ("%04d", Integer.parseInt(edPosition))
                                    .equals(originalPos)){
                                Toast.makeText(ResultsView.this, "No Changes " +
                                                "have been made",
                                        Toast.LENGTH_SHORT).show();
                            }else{
                                //Place into database
                                updateEntry(edPosition, edAthlete, originalPos,
                                        originalAth,
                                        itemToChange, entry,
                                        editableLinearLayout, prefsPosName,
                                        prefsAthName,ed_position, ed_athlete, v);
                            }
                        }

                    }else {
                        Toast.makeText(ResultsView.this, "A position must be" +
                                " assigned", Toast.LENGTH_LONG).show();
                        return;
                    }


               }
            });

            // Cancel discards the typed values and resets the fields from the entry.
            crossButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    clearScreen(editableLinearLayout, prefsPosName,
                            prefsAthName, ed_position, ed_athlete, v, entry);

                }

            });
            // The edit icon toggles the editor; opening it sets the edit flag, and closing it goes
            // through clearScreen.
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(editableLinearLayout.getVisibility() == View.GONE){
                        //Display Editable
                        editableLinearLayout.setVisibility(View.VISIBLE);
                        //Set Entry to edit true
                        entry.setEdit(1);

                        // Each draft key goes into prefsList so onStop can remove it.
                        prefsList.add(prefsPosName);
                        // Each opening adds both keys again, so prefsList can hold repeats.
                        prefsList.add(prefsAthName);
                    }else{
                        clearScreen(editableLinearLayout, prefsPosName, prefsAthName,ed_position, ed_athlete, v, entry);
                        }

                    }

            });

            // The arrow points sideways at -90 when the note is hidden and turns to 0 when the
            // note is shown.
            expandNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (note_tv.getVisibility() == View.GONE) {
                        note_tv.setVisibility(View.VISIBLE);
                        expandNote.animate().rotation(0).setDuration(300);
                    } else {
                        note_tv.setVisibility(View.GONE);
                        expandNote.animate().rotation(-90).setDuration(300);
                    }

                }

            });

            // Deletion needs a long press and then a confirmation in deleteAlertDialogue.
            deleteIV.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    final int itemToDelete = entry.getId();
                    // Captures the index this view was drawn for, which deleteAlertDialogue
                    // removes from barcodeList.
                    final int barcodeListItem = position;

                        deleteAlertDialogue(itemToDelete,barcodeListItem);

                    // Returns false, so the long click is not reported as consumed.
                    return false;
                }
            });

            ed_position.addTextChangedListener(new TextWatcher(){

                // Every keystroke saves the field under this row's prefsPosName, so a row redrawn
                // with getEdit() == 1 gets the typed text back.
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    //Assigning field value to our SharedPreference property
                    prefs.edit().putString(prefsPosName, String.valueOf(s)).apply();
                }

                @Override public void afterTextChanged(Editable arg0) {


                }

                @Override
                public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after) {
                }
            });

            // Saves the athlete draft under prefsAthName on every keystroke, the same way the
            // position field does.
            ed_athlete.addTextChangedListener(new TextWatcher(){

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    //Assigning field value to our SharedPreference property
                    prefs.edit().putString(prefsAthName, String.valueOf(s)).apply();
                }

                @Override public void afterTextChanged(Editable arg0) {


                }

                @Override
                public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after) {
                }
            });


            // Returned view carries every listener set above, each tied to this entry.
            return view;

        }
    }
}
