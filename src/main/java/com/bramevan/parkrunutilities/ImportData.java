package com.bramevan.parkrunutilities;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ImportData extends Activity {

    // imports data from preset file location
    public void populateDB(Context context) {

        File SDCardRoot = Environment.getExternalStorageDirectory();
        // Always reads this one fixed file name from the "parkrun Data" folder.
        File file = new File(SDCardRoot, "/" + "parkrun Data" + "/" + "parkrun_barcode_13012018122447.txt");

        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(file));
            // Reads one character: a leading byte order mark is consumed, and anything else is
            // pushed back by reset.
            br.mark(1);

            if (br.read() != 0xFEFF) // not the BOM marker
                br.reset(); // push back the character if it wasn't the BOM

            String line;

            SqlDatabase db = new SqlDatabase(context);
            db.open();

            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(",");

                // Validate the correct number of columns including delimiters
                if (splitted.length == 3) {

                    // The third field must start with a yyyy-MM-dd or dd/MM/yyyy date, followed by
                    // the rest that is cut below; shorter fields skip the row.
                    if (splitted[2].matches("\\d{4}-\\d{2}-\\d{2}.{9}.*") | splitted[2].matches("\\d{2}/\\d{2}/\\d{4}.+")) {
                        String athleteID = splitted[0];
                        String position = splitted[1];
                        String recordTime = "";
                        String notes = "";

                        // ISO rows keep their first 19 characters. "DD/MM/YYYY t" becomes
                        // "YYYY-MM-DD t", keeping the time text as it is.
                        if (splitted[2].substring(0, 10).matches("\\d{4}-\\d{2}-\\d{2}")) {
                            recordTime = splitted[2].substring(0, 19);
                        } else {
                            String day = splitted[2].substring(0, 2);
                            String month = splitted[2].substring(3, 5);
                            String year = splitted[2].substring(6, 10);
                            String timeOfScan = splitted[2].substring(11);
                            recordTime = year + "-" + month + "-" + day + " " + timeOfScan;
                        }

                        // Empty fields are stored as "-", the same placeholder the scanner screen
                        // uses for an empty slot.
                        if (athleteID.equals("")) {
                            athleteID = "-"; }
                        if (position.equals("")) {
                            position = "-"; }

                        db.massEntry(athleteID, position, recordTime, notes, 0);
                    }
                }
            }
            db.close();
            br.close();
        } catch (Exception ex) {
            ex.printStackTrace(); }
    }
}
