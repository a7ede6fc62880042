/*
 * Camera screen that reads CODE_128 and CODE_39 barcodes and pairs an athlete code (prefix A) with
 * a finish position code (prefix P). handleResult checks each scan and hands it to setText, which
 * shows it and raises athleteN or positionN. Once both flags are set, the pair is written through
 * submitToDatabase; after a one-second pause the display is reset and the stored-row count
 * refreshed. Every path ends in reStartScanner, which resumes the preview for the next scan. The
 * enforceOrder preference, reread in onResume, makes an athlete scan required before a position
 * scan.
 */
package com.bramevan.parkrunutilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeScanner extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    TextView tRecords, athleteResult, positionResult, scanText;
    Button bLight, bReset;
    /**
     * code holds the raw text of the latest scan; setText reads it again, so handleResult must set
     * it first.
     */
    String code, prefix;
    /**
     * athleteN and positionN record whether each half of the current pair has been captured; only
     * ResetValues clears them.
     */
    boolean athleteN, positionN, enforceOrder;
    private ZXingScannerView zXingScannerView;
    private Vibrator myVib;
    private SoundPool sp;
    Integer sSuccess = 0;
    private FrameLayout preview;
    SharedPreferences getPrefs;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_barcode_scanner);
        preview = (FrameLayout)findViewById(R.id.cameraPreview);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        myVib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        zXingScannerView = new ZXingScannerView(getApplicationContext());
        zXingScannerView.setAspectTolerance(0.2f);

        // Only these two symbologies are decoded; other barcode types are not reported by the
        // scanner view.
        List<BarcodeFormat> formatList = new ArrayList<>();
        formatList.add(BarcodeFormat.CODE_128);
        formatList.add(BarcodeFormat.CODE_39);
        zXingScannerView.setFormats(formatList);

        preview.addView(zXingScannerView);

        scanText = (TextView)findViewById(R.id.scanText);
        athleteResult = (TextView)findViewById(R.id.tvAthleteIDResult);
        positionResult = (TextView)findViewById(R.id.tvPosistionResult);
        tRecords = (TextView)findViewById(R.id.tvNRecords);

        bLight = (Button)findViewById(R.id.bLight);
        bReset = (Button)findViewById(R.id.bReset);

        getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        sp = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
        sSuccess = sp.load(this, R.raw.success_bleep,1);
        getNRecords();
        onSetupButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.standard_menu_button, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent("com.bramevan.app.PREFS");
                startActivity(intent);
                break;
            case R.id.exit:
                this.finish();
                break;
            case R.id.help:
                Intent i = new Intent("com.bramevan.app.HELP");
                startActivity(i);
                break;
        }
        return false;
    }

    @Override
    protected void onResume(){
        super.onResume();
        zXingScannerView.setResultHandler(this);
        zXingScannerView.startCamera();
        // Read here rather than in onCreate so a change made in the preferences screen applies on
        // return.
        enforceOrder = getPrefs.getBoolean("enforceOrder", false);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // The camera is released while the activity is in the background and restarted in
        // onResume.
        zXingScannerView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sp.release();
    }

    @Override
    public void handleResult(Result result) {
        code = result.getText();
        // The first character picks the type and the rest must parse as an int: "A123456" gives
        // prefix A and 123456, while "AX12" throws and is reported as invalid.
        prefix = code.substring(0,1);

        try {
            Integer numCode = Integer.parseInt(code.substring(1));

            // Any prefix other than A or P is rejected even when the digits parse, e.g. "B42".
            if (!(prefix.equals("A") || prefix.equals("P"))) {
                Toast.makeText(this, code + " is an invalid Barcode", Toast.LENGTH_SHORT).show();
                reStartScanner(2000);
            } else if (enforceOrder) {
                if (prefix.equals("A")) {
                    setText(prefix, numCode);
                } else if (prefix.equals("P") && athleteN) {
                    setText(prefix, numCode);
                } else {
                    Toast.makeText(this, "Athlete barcode must be scanned before Position barcode.", Toast.LENGTH_SHORT).show();
                    reStartScanner(2000);
                }
            } else {
                setText(prefix, numCode);
            }
        } catch (Exception ex) {
            Toast.makeText(this, code + " is an invalid Barcode", Toast.LENGTH_SHORT).show();
            reStartScanner(2000);
        }
    }

    public void setText(String type, Integer cleanedCode) {
        // Length is taken from the parsed number, so leading zeros don't count: "P0012" parses to
        // 12, length 2.
        Integer scanLen = String.valueOf(cleanedCode).length();
        // Athlete numbers up to seven digits and positions up to four are accepted; a longer one
        // is ignored without a message, and the scanner resumes after 500 ms.
        if (type.equals("A") && scanLen <= 7) {
            // The athlete view shows the raw scan, prefix included.
            athleteResult.setText(code);
            athleteResult.setBackgroundColor(getResources().getColor(R.color.pr_green));
            vibrateSound();
            athleteN = true;
        } else if (type.equals("P") && scanLen <= 4) {
            // Position is shown zero-padded to four digits, e.g. "P7" becomes "P0007".
            positionResult.setText("P" + String.format("%04d", Integer.parseInt(code.substring(1))));
            positionResult.setBackgroundColor(getResources().getColor(R.color.pr_green));
            vibrateSound();
            positionN = true;
        }
        if (athleteN && positionN) {
            // Both halves are read back from the views, so the stored values are exactly what is
            // displayed.
            if (submitToDatabase(athleteResult.getText().toString(),positionResult.getText().toString())) {
                // The scanner isn't resumed until this runnable runs, so no scan is taken during
                // the one-second pause before the reset.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainMenu.contextOfApplication, "Result Submitted", Toast.LENGTH_SHORT).show();
                        ResetValues();
                        getNRecords();
                        reStartScanner(0);
                    }
                }, 1000);
            } else  {
                // On failure both flags stay set and the pair stays on screen; scanning goes on, so
                // the next scan submits the pair again.
                Toast.makeText(this, "Error Submitting Results", Toast.LENGTH_SHORT).show();
                reStartScanner(2000);
            }
        } else {
            // Only one half is held so far; resume quickly for the other.
            reStartScanner(500);
        }
    }

    /**
     * Opens, writes and closes a fresh database connection for each pair, with the third and
     * fourth arguments fixed as "-" and 0. Any exception is printed and reported as false.
     */
    public Boolean submitToDatabase(String athlete,String Position) {
        try {
            SqlDatabase entry = new SqlDatabase(this);
            entry.open();
            entry.createEntryNew(athlete,Position,"-",0);
            entry.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Resumes the camera preview after delay milliseconds so the next barcode can reach
     * handleResult.
     */
    public void reStartScanner(int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                zXingScannerView.resumeCameraPreview(BarcodeScanner.this);
            }
        }, delay);
    }

    public void vibrateSound() {
        // Both feedback channels default to on when the preference was never set.
        Boolean vibrate = getPrefs.getBoolean("cbVibrate", true);
        Boolean sound =  getPrefs.getBoolean("cbSound", true);

        if (vibrate) { myVib.vibrate(50); }
        // Plays the loaded bleep once at full volume on both channels, without looping.
        if (sound) { sp.play(sSuccess, 1.0f, 1.0f, 0, 0, 1.0f); }
    }

    public void onSetupButtons() {
        bLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (zXingScannerView.getFlash()) {
                    zXingScannerView.setFlash(false);
                } else {
                    zXingScannerView.setFlash(true);
                }
            }
        });

        bReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards a half-captured pair without storing it.
                ResetValues();
            }
        });
    }

    /**
     * Returns both displays to "-" on red and clears both flags, so the next pair starts empty.
     */
    public void ResetValues() {
        athleteResult.setText("-");
        positionResult.setText("-");
        athleteResult.setBackgroundColor(getResources().getColor(R.color.pr_red));
        positionResult.setBackgroundColor(getResources().getColor(R.color.pr_red));
        athleteN = false;
        positionN = false;
    }

    public void getNRecords() {
        SqlDatabase db = new SqlDatabase(this);
        db.open();
        // The whole table is loaded only to count its rows.
        ArrayList<String[]> barcodeArrayList = db.returnDataTable();
        db.close();
        String recordAmount = Integer.toString(barcodeArrayList.size());
        tRecords.setText("Number of Recorded Scans: " + recordAmount);
    }
}
