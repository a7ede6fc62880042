/*
 * Compiles finish-token records into processingTable, either from the scanner table on this phone
 * or from imported comma-separated text files, then lists and shares them. A dialog shown at
 * creation sets dataSource to 1 or 2. The button handler checks both token fields, empties the
 * table and the list, and then either copies scannerTable rows straight in or opens a file picker,
 * whose result arrives in onActivityResult. Both paths end with buildLogFile, which records the
 * token counts and the summary returned by SqlDatabaseProcessing.updatePositions, and then
 * populateListView, which reloads the rows into barcodeList. shareData writes the data and the log
 * to external storage and offers them through a chooser, and onDestroy empties the table again.
 */
package com.bramevan.parkrunutilities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Processing extends AppCompatActivity {

    /**
     * Reassigned by several methods; each of them opens and closes the database itself rather than
     * keeping it open.
     */
    SqlDatabaseProcessing myDb;
    StringBuilder text;
    /**
     * Rebuilt from scratch on each compile by buildLogFile and written out by shareData.
     */
    StringBuilder log;

    SharedPreferences prefs;


    /**
     * Parsed from the two input fields and passed on to buildLogFile.
     */
    int tokensRecycled;
    /**
     * Set to zero only in onCreate, so both counters keep adding up over every file imported while
     * this activity lives.
     */
    int incorrectFormat;
    int resultsSubmitted;
    int highTokenNumber;

    /**
     * A header line followed by one display name per imported file, each ending in CRLF; it goes
     * into the log only for dataSource 2.
     */
    String files;
    /**
     * Set by importTextFiles: empty when no line has been rejected, otherwise a count sentence.
     */
    String formatErrors;
    /**
     * Path relative to the external storage root, one folder per day, built in shareData.
     */
    String fileDirectory;

    TextView recycledTokens;
    TextView highestToken;
    TextView tvEx;
    ListView listView;
    Button button;
    Intent intent;
    ArrayAdapter<ProcessingBarcode> adapter;
    LinearLayout tokensRecycledLL;
    LinearLayout tokensHighestLL;
    /**
     * Rows from returnDataTable(0). populateListView reads index 0 as the id, 1 as the barcode, 2
     * as the position, 3 as the timestamp and 4 as the selected flag. Its size also decides
     * whether the first menu item is shown.
     */
    ArrayList<String[]> data;

    /**
     * 0 until the dialog is answered, 1 for scanner data, 2 for imported files; the button's
     * switch has no case for 0, so it does nothing until a choice is made.
     */
    int dataSource;

    String logfileContent;
    String compileFileContent;


    /**
     * The same list instance is handed to the adapter, so clearing or adding here followed by
     * notifyDataSetChanged updates the ListView.
     */
    private ArrayList<ProcessingBarcode> barcodeList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processing);
        // Read by shareData for the optional scannerName file-name prefix.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

       /* This screen uses either the data collected by the scanner on this phone or imported text files.
        The user inputs the recycled tokens and highest token, the records are compiled and a log is built.
        The Log file produced after processing has a summary of the process

        The records are put in the listview and can then be shared from the menu.*/


        button = (Button) findViewById(R.id.buttonSimple);
        tvEx = (TextView) findViewById(R.id.tvEx);
        recycledTokens = (TextView) findViewById(R.id.recycledTokens);
        highestToken = (TextView) findViewById(R.id.highestToken);
        listView = (ListView) findViewById(R.id.listViewProcessing);
        tokensRecycledLL = (LinearLayout) findViewById(R.id.tokensRecycledLL);
        tokensHighestLL = (LinearLayout) findViewById(R.id.tokensHighestLL);

        // Start counters at zero for this activity instance.
        incorrectFormat = 0;
        resultsSubmitted = 0;
        highTokenNumber = 0;
        data = new ArrayList<String[]>();


        // Keeps the soft keyboard hidden when the screen opens, even though it has text input
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {
            // Creates processingTable if it is absent, so that the later SqlDatabaseProcessing
            // calls and the INSERT ... SELECT in setupButtons find it; any failure is only
            // printed.
            SQLiteDatabase myDatabase = openOrCreateDatabase("parkrundb", MODE_PRIVATE, null);
            myDatabase.execSQL("CREATE TABLE IF NOT EXISTS processingTable (id INTEGER PRIMARY KEY, " +
                    "athleteID INTEGER(8), " +
                    "athletePosition INTEGER(4), " +
                    "timeStamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    "presScan Integer(8), " +
                    "selected INTEGER(1), " +
                    "athleteTime VARCHAR " +
                    ")");

            myDatabase.close();
        } catch (Exception e) {

            e.printStackTrace();
        }

        setupButtons();

        adapter = new barcodeArrayAdapter(this, 0, barcodeList);
        listView.setAdapter(adapter);

        // Shown on every creation; dataSource stays 0 until the user picks a button.
        dataSourceAlert();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {




        // 7 is the request code passed to startActivityForResult in setupButtons.
        if (requestCode == 7) {

            if (resultCode == Activity.RESULT_OK) {

                if (data != null) {

                    // With several files selected the picker returns them as ClipData items; a
                    // single pick may arrive only through getData, which the else branch handles.
                    ClipData mClipData= data.getClipData();

                    if (mClipData!= null) {
                        files = "\r\n***THE FOLLOWING FILES WERE PROCESSED:***\r\n";
                        // Every file is inserted into the same table, so the rows of all the
                        // selected files end up together in one compile.
                        for (int i = 0; i < mClipData.getItemCount(); i++) {

                            ClipData.Item item = mClipData.getItemAt(i);
                            Uri uri = item.getUri();

                            importTextFiles(uri);
                            getfilenames(uri);
                        }
                    }else{
                        files = "\r\n***THE FOLLOWING FILE WAS PROCESSED:***\r\n";
                        importTextFiles(data.getData());
                        getfilenames(data.getData());

                    }
                }


                // Both values are read again from the fields; if either does not parse (e.g.
                // "12a"), both are set to 0.
                try {
                    tokensRecycled = Integer.parseInt(recycledTokens.getText().toString());
                    highTokenNumber = Integer.parseInt(highestToken.getText().toString());
                } catch (NumberFormatException e) {
                    tokensRecycled = 0;
                    highTokenNumber = 0;
                }


                // The log and the list are built once, after all selected files have been
                // imported.
                buildLogFile(tokensRecycled, highTokenNumber);
                populateListView();

             /* Data File Format: AthleteID , Position , Date + Time.
             */


            } else {
                // Any result other than RESULT_OK, such as the user cancelling the picker.
                Toast.makeText(Processing.this, "No readable file was selected", Toast.LENGTH_SHORT).show();
            }


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties processingTable so the next visit starts with no compiled rows.
        clearDatabase();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.processing_menu, menu);
        // The first menu item is hidden while there is no data; populateListView calls
        // invalidateOptionsMenu so that this check runs again after loading.
        if (data.size() == 0) {
            menu.getItem(0).setVisible(false);
        } else {
            menu.getItem(0).setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.processing_share:
                shareData();
                break;


            case R.id.help_processing:
                final Intent i1 = new Intent("com.bramevan.app.HELP");
                startActivity(i1);
                break;


        }
        // Returns false whichever item was chosen.
        return false;
    }

    /**
     * For dataSource 2, formatErrors and files are filled in by the importTextFiles and
     * getfilenames calls in onActivityResult, so this must run after them.
     */
    public void buildLogFile(int recycledTokens, int highestToken) {

        log = new StringBuilder();
        log.append("***LOG OF SCANNER FILES COMPILE*** \r\n");
        log.append("Number of tokens recycled: " + recycledTokens + "\r\n");
        log.append("Highest token Issued: " + highestToken + "\r\n");

        if (dataSource == 2) {
            log.append(formatErrors);
            log.append(files);
        }

        myDb = new SqlDatabaseProcessing(this);
        myDb.open();

        // Both counts are handed to updatePositions, and the text it returns is appended to the
        // log after a blank line.
        log.append("\r\n" + myDb.updatePositions(recycledTokens, highestToken));
        myDb.close();


    }

    public void getfilenames(Uri uri) {
        // Queries the picked URI's metadata to get the name the user sees for the file, not its
        // path.
        Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);

        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        // Reads the first row only and appends that name plus CRLF to files.
        returnCursor.moveToFirst();
        files = files + returnCursor.getString(nameIndex) + "\r\n";
        returnCursor.close();
    }

    /**
     * Replaces data with a fresh copy of the table; if an exception is thrown, data keeps its
     * previous rows.
     */
    public void populateData() {
        try {
            SqlDatabaseProcessing processing = new SqlDatabaseProcessing(this);
            processing.open();
            data = processing.returnDataTable(0);
            processing.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void clearDatabase() {
        try {
            myDb = new SqlDatabaseProcessing(this);
            myDb.open();
            myDb.emptyTable();
            myDb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the current date as eight digits in yyyyMMdd order, used in both the file names and
     * the folder name.
     */
    public String getDate() {
        Long tsLong = System.currentTimeMillis();
        Date date = new Date(tsLong);
        String f = DateFormat.format("yyyyMMdd", date.getTime()).toString();
        return f;
    }

    /**
     * Reads one text file line by line, rejects malformed lines, normalises the timestamp and
     * inserts each accepted record with massEntry.
     */
    public void importTextFiles(Uri uri)  {

        try {

            InputStream inputStream = this.getContentResolver().openInputStream(uri);

            // Every imported record is stored with selected set to 0.
            int selected = 0;

            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            // Skip a leading byte order mark
            br.mark(1);
            // mark(1) allows one character to be re-read; if that character is not U+FEFF, reset
            // puts it back so the first record keeps its first character.
            if (br.read() != 0xFEFF)
                br.reset();



            myDb = new SqlDatabaseProcessing(this);
            myDb.open();

            String line;

            while ((line = br.readLine()) != null) {

                // String.split drops trailing empty fields, so "123,,ts" still gives three parts
                // but "123,4," gives two and is rejected.
                String[] data = line.split(",");


                // The date must be followed by the rest that is cut below: 9 more characters for
                // the ISO form, at least one for dd/MM/yyyy.
                if (data.length != 3 ||
                        (!data[2].matches("\\d{4}-\\d{2}-\\d{2}.{9}.*") &&
                                (!data[2].matches("\\d{2}/\\d{2}/\\d{4}.+")))){
                    // A rejected line only adds to the count reported in formatErrors and is not
                    // stored.
                    incorrectFormat++;
                    continue;}

                String id = data[0];
                String position = data[1];
                String timestamp = data[2];
                String timestampFormatted  = "";

                // For the ISO form, the first 19 characters are kept, so yyyy-MM-ddTHH:mm:ss.SSS
                // becomes yyyy-MM-ddTHH:mm:ss.
                if (timestamp.substring(0, 10).matches("\\d{4}-\\d{2}-\\d{2}")) {
                    timestampFormatted = timestamp.substring(0, 19);

                } else {
                    // The dd/MM/yyyy form is rearranged by fixed offsets: "dd/MM/yyyy HH:mm"
                    // becomes "yyyy-MM-dd HH:mm". Character 10 is replaced by a space and
                    // everything from index 11 is kept unchanged.
                    String day = timestamp.substring(0, 2);
                    String month = timestamp.substring(3, 5);
                    String year = timestamp.substring(6, 10);
                    String time = timestamp.substring(11, timestamp.length());
                    timestampFormatted = year + '-' + month + '-' + day + ' ' + time;
                }

                // An empty id or position is stored as "-" so the field is not blank in the table.
                if (id.equals("")) {
                    id = "-";
                }
                if (position.equals("")) {
                    position = "-";
                }

                myDb.massEntry(id, position, timestampFormatted, selected);
                resultsSubmitted++;
            }

            // The count covers every file imported so far, not just this one.
            if (incorrectFormat >= 1) {
                formatErrors = incorrectFormat + " result line(s) were incorrectly formatted and not imported\r\n";
            } else {
                formatErrors = "";
            }

            // The toast appears only while no line from any file has been accepted yet.
            if (resultsSubmitted == 0) {
                Toast.makeText(MainMenu.contextOfApplication, "File is incorrectly formatted", Toast.LENGTH_SHORT).show();
            }


            // Every exception in this method, including a failed open, is only printed, and
            // nothing is reported to the user.
            myDb.close();
            br.close();



        } catch (Exception e) { //Catch exception if any
            e.printStackTrace();
        }

    }

    /**
     * Appends one ProcessingBarcode per table row to barcodeList. Both button paths call clearAll
     * first, so earlier entries are not duplicated.
     */
    public void populateListView(){

        populateData();

        int data_size = data.size();

        if (data_size >0){
            for (int i = 0; i < data_size; i++){

                String[] arr = data.get(i);
                String barcodeS = arr[1];
                String positionS = arr[2];

                if(barcodeS.equals("")){
                    barcodeS = "-";
                }

                if(positionS.equals("")){
                    positionS = "-";
                }


                barcodeList.add(new ProcessingBarcode(
                        barcodeS,
                        positionS,
                        arr[3],
                        Integer.parseInt(arr[4]),
                        Integer.parseInt(arr[0])));

            }
        }
        else {
            System.out.println("Database is empty");
        }

        // Replaces the instruction text with the list.
        tvEx.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        // Makes onCreateOptionsMenu run again so the first menu item shows once rows exist.
        invalidateOptionsMenu();


    }

    /**
     * Inflates a new row view on every call, without reusing convertView, and fills it with the
     * position, barcode and timestamp of the record.
     */
    class barcodeArrayAdapter extends ArrayAdapter<ProcessingBarcode> {

        private Context context;
        /**
         * Holds the activity's barcodeList, so the rows shown follow that list.
         */
        private List<ProcessingBarcode> barcodeList;

        public barcodeArrayAdapter(Context context, int resource, ArrayList<ProcessingBarcode> barcodeList) {
            super(context, resource, barcodeList);
            this.context = context;
            this.barcodeList = barcodeList;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ProcessingBarcode processingBarcode = barcodeList.get(position);

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = layoutInflater.inflate(R.layout.list_object_processing_recycle, null);

            TextView textViewPosition = (TextView) view.findViewById(R.id.textViewPosition);
            TextView textViewAthlete = (TextView) view.findViewById(R.id.textViewAthlete);
            TextView textViewTimeStamp = (TextView) view.findViewById(R.id.textViewTimeStamp);

            textViewPosition.setText(processingBarcode.getPosition());
            textViewAthlete.setText(processingBarcode.getBarcode());
            textViewTimeStamp.setText(processingBarcode.getTimeStamp());

            return view;
        }
    }

    /**
     * The dialog only records the choice and reveals the controls; processing starts when the
     * button is pressed.
     */
    public void dataSourceAlert() {
		
		//Display alert. Process of the file will depend on what button is pushed:


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Processing.this);

        // set title
        alertDialogBuilder.setTitle("");

        // set dialog message
        alertDialogBuilder
                .setMessage("Would you like to use data collected from the scanner on this phone or import files from other devices?")
                .setPositiveButton("Scanner Data", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Process data collected locally

                        dataSource = 1;

                        // Scanner mode also replaces the instruction text with
                        // processing_instruction2.
                        button.setVisibility(View.VISIBLE);
                        tokensHighestLL.setVisibility(View.VISIBLE);
                        tokensRecycledLL.setVisibility(View.VISIBLE);
                        tvEx.setText(R.string.processing_instruction2);
                        tvEx.setVisibility(View.VISIBLE);

                        dialog.cancel();
                    }
                })
                .setNegativeButton("Import Data", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Process data from other devices

                        dataSource = 2;

                        button.setVisibility(View.VISIBLE);
                        tvEx.setVisibility(View.VISIBLE);
                        tokensRecycledLL.setVisibility(View.VISIBLE);
                        tokensHighestLL.setVisibility(View.VISIBLE);

                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    public void setupButtons() {

		/*
			Logic for Setting up the buttons. Uses the selection made in the alertdialog.
		    1 = Scanner Data / 2 = Import Data / Will process the data accordingly
		 */

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // When dataSource is 0 it matches neither case, so a press before answering the
                // dialog does nothing.
                switch (dataSource) {
                    case 1:



				/*
					Copy the records collected by the scanner into the processing table
				*/


                        if (!recycledTokens.getText().toString().equals("") && !(highestToken.getText().toString().equals(""))) {
                            // Empties the table and the list before copying, so a second press
                            // does not add the scanner rows twice.
                            clearAll();


                            try {
                                // INSERT ... SELECT copies the ID, position, timestamp and
                                // selected columns from scannerTable. presScan and athleteTime
                                // stay null, and id is assigned by the primary key.
                                SQLiteDatabase myDB = MainMenu.getContextOfApplication().openOrCreateDatabase("parkrundb", MODE_PRIVATE, null);

                                String myquery = "INSERT INTO processingTable (athleteID, athletePosition, timeStamp, selected)" +
                                        " SELECT  athlete_ID, athlete_Position, time_stamp, selected" +
                                        " FROM scannerTable";

                                myDB.execSQL(myquery);
                                myDB.close();
                                SqlDatabaseProcessing processing = new SqlDatabaseProcessing(Processing.this);
                                processing.open();
                                processing.updateTimeStampEntry();
                                processing.close();

                                // Non-numeric input throws here and is caught below, which skips
                                // both the log and the list.
                                tokensRecycled = Integer.parseInt(recycledTokens.getText().toString());
                                highTokenNumber = Integer.parseInt(highestToken.getText().toString());

                                buildLogFile(tokensRecycled, highTokenNumber);
                                populateListView();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Exactly one of these three checks matches, so each combination of
                            // blank fields gets its own toast.
                            if (recycledTokens.getText().toString().equals("") && !(highestToken.getText().toString().equals(""))){
                                Toast.makeText(MainMenu.contextOfApplication, "'Number of Tokens recycled' is required.", Toast.LENGTH_SHORT).show();}
                            if (!recycledTokens.getText().toString().equals("") && (highestToken.getText().toString().equals(""))) {
                                Toast.makeText(MainMenu.contextOfApplication, "'Number of Highest Token' is required.", Toast.LENGTH_SHORT).show();}
                            if (recycledTokens.getText().toString().equals("") && (highestToken.getText().toString().equals(""))) {
                                Toast.makeText(MainMenu.contextOfApplication, "'Number of Highest Token' & 'Number of Tokens recycled' are required.", Toast.LENGTH_LONG).show();}
                        }
                        break;

                    case 2:

				/*
				 	After the file is chosen, the result is handled in onActivityResult and the file is processed accordingly
			 	*/




                        if (!recycledTokens.getText().toString().equals("") && !(highestToken.getText().toString().equals(""))) {
                            clearAll();

                            try {

                                clearAll();
                                // Lets the user pick one or more text files; the result returns to
                                // onActivityResult under request code 7.
                                intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("text/*");
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                startActivityForResult(intent, 7);
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        } else {
                            if  (recycledTokens.getText().toString().equals("") && !(highestToken.getText().toString().equals(""))){
                                Toast.makeText(MainMenu.contextOfApplication, "'Number of Tokens recycled' is required.", Toast.LENGTH_SHORT).show();}
                            if  (!recycledTokens.getText().toString().equals("") && (highestToken.getText().toString().equals(""))) {
                                Toast.makeText(MainMenu.contextOfApplication, "'Number of Highest Token' is required.", Toast.LENGTH_SHORT).show();}
                            if  (recycledTokens.getText().toString().equals("") && (highestToken.getText().toString().equals(""))) {
                                Toast.makeText(MainMenu.contextOfApplication, "'Number of Highest Token' & 'Number of Tokens recycled' are required.", Toast.LENGTH_LONG).show();}
                        }
                        break;


                }
            }
        });


    }

    /**
     * Empties processingTable and the displayed list together, so the screen never shows rows that
     * are no longer in the table.
     */
    public void clearAll() {
        clearDatabase();
        barcodeList.clear();
        adapter.notifyDataSetChanged();

    }

    /**
     * Reloads the table and joins barcode, position and timestamp with commas into one CRLF-ended
     * line per row, e.g. "1234,5,<timestamp>\r\n", the same three-field layout that
     * importTextFiles reads.
     */
    public String compileContent() {

        populateData();
        compileFileContent = "";

        if (data != null) {
            for (int row = 0; row < data.size(); row++) {

                String[] arr = data.get(row);

                String line = arr[1] + "," + arr[2] + "," + arr[3] + "\r\n";

                compileFileContent = compileFileContent + line;


            }
        }
        return compileFileContent;
    }

    public void shareData() {

        String content = compileContent();

        String fileContent;
        String fileLog;

        // A non-empty scannerName becomes a prefix, e.g. "A" gives A_Compile_yyyyMMdd.txt and
        // A_Compile_yyyyMMdd_log.txt; otherwise the names start with Compile_.
        if (prefs.contains("scannerName")) {
            if (!prefs.getString("scannerName", "").equals("")) {

                fileContent = prefs.getString("scannerName", "") + "_Compile_" + getDate() + ".txt";
                fileLog = prefs.getString("scannerName", "") + "_Compile_" + getDate() + "_log.txt";


            } else {
                fileContent = "Compile_" + getDate() + ".txt";
                fileLog = "Compile_" + getDate() + "_log.txt";
            }
        } else {
            fileContent = "Compile_" + getDate() + ".txt";
            fileLog = "Compile_" + getDate() + "_log.txt";
        }

        fileDirectory = "parkrun Data/" + getDate() + "/";

	/*
		THis method saves the log file and data file to a public directory , once the files are saved
		They are added to an Intent and a chooser is shown to share them
	 */


        FileOut f = new FileOut();

        // FileOut writes the log first, then the data file, into the same folder.
        f.saveOutputFile(fileDirectory, fileLog, log.toString());

        f.saveOutputFile(fileDirectory, fileContent, content);

        // The URIs are built from the external storage root plus the same relative folder and file
        // names that were passed to FileOut.
        File root = Environment.getExternalStorageDirectory();
        String logFile = root.getAbsolutePath() + "/" + fileDirectory + fileLog;
        String textFile = root.getAbsolutePath() + "/" + fileDirectory + fileContent;

        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.parse("file://" + logFile));
        uris.add(Uri.parse("file://" + textFile));

        // Both files are written even when there are no rows; only the chooser depends on data
        // being non-empty.
        if (data.size() > 0) {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/plain");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The subject line is the data file's name.
            intent.putExtra(Intent.EXTRA_SUBJECT, fileContent);
            startActivity(Intent.createChooser(intent, "Share Files"));
        } else {
            Toast.makeText(Processing.this, "There is no data to Send", Toast.LENGTH_SHORT).show();
        }
    }
}
