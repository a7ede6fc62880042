/*
 * Runs a camera preview, decodes each frame with the ZBar image scanner, and records an athlete
 * barcode (key "A") and a position barcode (key "P") together as one database row. Frames flow
 * from previewCb into the scanner. On a hit the preview stops, the symbol is checked and passed to
 * setText, which fills one half of the pair and then either saves the pair or restarts the preview
 * after a delay. The flags athleteN and positionN carry which halves have been seen between
 * frames, and previewing gates the repeating autofocus loop.
 */
package com.bramevan.parkrunutilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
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

import java.util.ArrayList;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class Scanner extends AppCompatActivity{
    private Camera mCamera;
    private CameraPreview mPreview;
    private Handler autoFocusHandler;
    TextView scanText;
    TextView athleteResult;
    TextView positionResult;
    TextView tRecords;
    Button bLight;
    Button bReset;
    ImageScanner scanner;

    /**
     * Set once an athlete or position value has been accepted; when both are true the pair is
     * submitted, and both reset methods clear them.
     */
    private boolean athleteN;
    private boolean positionN;

    SoundPool sp;
    int sSuccess = 0;

    private Vibrator myVib;

    /**
     * Cleared when the preview stops or the camera is released, so a pending doAutoFocus does not
     * start another focus cycle; set again by reStartScanner.
     */
    private boolean previewing = true;
    private boolean isLightOn = false;
    private FrameLayout preview;

    /**
     * Read from preferences on each resume; when true, a position barcode is refused until an
     * athlete barcode has been accepted.
     */
    private boolean enforceOrder;
    SharedPreferences getPrefs;

    static {
        // Runs when the class is initialised, so the native library is loaded before onCreate
        // builds the ZBar scanner.
        System.loadLibrary("iconv");
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);

        preview = (FrameLayout)findViewById(R.id.cameraPreview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        myVib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        autoFocusHandler = new Handler();
        // Null when no camera could be opened; the light button checks for that, and setupPreview
        // passes the value on unchanged.
        mCamera = getCameraInstance();

        setupPreview();

        scanText = (TextView)findViewById(R.id.scanText);
        athleteResult = (TextView)findViewById(R.id.tvAthleteIDResult);
        positionResult = (TextView)findViewById(R.id.tvPosistionResult);
        tRecords = (TextView)findViewById(R.id.tvNRecords);
        bLight = (Button)findViewById(R.id.bLight);
        bReset = (Button)findViewById(R.id.bReset);

        // Allows up to five sounds at once; sSuccess keeps the loaded sound's id for vibrateSound.
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        sSuccess = sp.load(this, R.raw.success_bleep, 1);

        setUpButtons();
        getNRecords();

        // onResume always runs after onCreate, so getPrefs is set here before enforceOrder or
        // vibrateSound read it.
        getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    }

    @Override
    public void onResume(){
        super.onResume();
        enforceOrder = getPrefs.getBoolean("enforceOrder", false);
    }

    public void setUpButtons(){
        bLight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No camera could be opened, so there is no light to switch
                if (mCamera == null) return;
                // The torch state is tracked in isLightOn rather than read back from the camera,
                // so each press flips between FLASH_MODE_OFF and FLASH_MODE_TORCH.
                Camera.Parameters p = mCamera.getParameters();
                if (isLightOn){
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(p);
                    isLightOn = false;

                } else {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(p);
                    isLightOn = true;
                }
            }
        });

        bReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Resetvalues();
            }
        });
    }

    /**
     * Counts rows by loading the whole filtered and sorted table through returnDataTable, so only
     * rows with a non-zero athlete or position are counted.
     */
    public void getNRecords() {

        //get results
        SqlDatabase getResults = new SqlDatabase(Scanner.this);
        getResults.open();
        ArrayList<String[]> valuesResult = getResults.returnDataTable();
        getResults.close();

        //set to textview
        String snRecords = Integer.toString(valuesResult.size());
        tRecords.setText("Number of Recorded Scans: " + snRecords);
    }

    private void setupPreview(){

        /* Instance barcode scanner */
        scanner = new ImageScanner();
        // A density of 3 makes ZBar sample every third pixel column and row, trading some accuracy
        // for faster scanning of each frame.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // The preview view gets both callbacks, so frames reach previewCb and finished focus
        // attempts reach autoFocusCB.
        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);

        preview.addView(mPreview);



    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here frees the camera for other apps; because the activity also finishes,
        // returning to it goes through onCreate again, which reopens the camera.
        releaseCamera();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sp.release();
    }

    /**
     * Clears both displayed results to "-" and forgets both halves, so the next scans start a new
     * record; wired to the reset button.
     */
    public void Resetvalues(){
        athleteResult.setText("-");
        positionResult.setText("-");
        athleteResult.setBackgroundColor(getResources().getColor(R.color.opaque_red));
        positionResult.setBackgroundColor(getResources().getColor(R.color.opaque_red));
        athleteN = false;
        positionN = false;
    }

    /**
     * Camera.open() opens the first back-facing camera; any exception, such as the camera already
     * being in use, leaves c null.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    private void releaseCamera() {
        if (mCamera != null){
            // previewing is cleared first so a queued doAutoFocus skips its autofocus call instead
            // of using the released camera.
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * Each raw frame is wrapped as a greyscale Y800 image at the preview size; ZBar reads only the
     * luminance bytes, which come first in the frame buffer.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);

            // A non-zero result means at least one symbol was found; stopping the preview and
            // detaching the callback keeps the same code from being decoded again while this one
            // is handled.
            if (result != 0) {
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                SymbolSet syms = scanner.getResults();
                for (Symbol sym : syms) {
                    // Only Code 128 and Code 39 symbols are handled; any other symbol type
                    // restarts scanning at once.
                    if ((sym.getType() == Symbol.CODE128) || (sym.getType() == Symbol.CODE39)) {

                        String barcodeText = sym.getData();
                        // The first character is the key and the rest must parse as an integer:
                        // "A1234567" gives key "A" and value 1234567, while "Axyz" throws inside
                        // the try and is reported as an invalid barcode.
                        String barcodeKey = barcodeText.substring(0, 1);

                        try{
                            int barcodeValue = Integer.parseInt(barcodeText.substring(1));

                            if (barcodeKey.equals("A") || barcodeKey.equals("P")) {

                                // Without enforced order either key goes straight to setText; with
                                // it, "P" is accepted only after athleteN has been set.
                                if (!enforceOrder){
                                    setText(barcodeKey, barcodeValue);
                                } else {

                                    if (barcodeKey.equals("A")) {
                                        setText(barcodeKey, barcodeValue);

                                    } else if (barcodeKey.equals("P") && (athleteN)) {
                                        setText(barcodeKey, barcodeValue);

                                    } else {
                                        // Each rejection restarts after 2000 ms, giving a pause
                                        // before the same code can be read again.
                                        Toast.makeText(Scanner.this, "Athlete barcode must be scanned before Position barcode.", Toast.LENGTH_SHORT).show();
                                        reStartScanner(2000);
                                    }
                                }

                            } else {
                                Toast.makeText(Scanner.this, barcodeText + " is an invalid Barcode", Toast.LENGTH_SHORT).show();
                                reStartScanner(2000);
                            }
                        } catch (Exception e){
                            Toast.makeText(Scanner.this, barcodeText + " is an invalid Barcode", Toast.LENGTH_SHORT).show();
                            reStartScanner(2000);
                        }

                    } else {
                        reStartScanner(0);
                    }
                }
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        // Each finished focus attempt schedules doAutoFocus one second later, which starts another
        // attempt only while previewing is true, so focusing repeats for as long as the preview
        // runs.
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    /**
     * Accepts an athlete value of up to 7 digits or a position value of up to 4 digits. A longer
     * value is ignored but still falls through to the pair check and the 500 ms restart. The
     * position is zero-padded, so 12 shows as "P0012", and the displayed text is what gets stored.
     */
    public void setText(String barcodeKey, Integer barcodeValue){
        int intLength = String.valueOf(barcodeValue).length();
        if (barcodeKey.equals("A") && intLength <=7){
            athleteResult.setText(barcodeKey + Integer.toString(barcodeValue));
            athleteResult.setBackgroundColor(getResources().getColor(R.color.pr_green));
            vibrateSound();
            athleteN = true;
        } else if (barcodeKey.equals("P") && intLength <=4){
            positionResult.setText(barcodeKey + String.format("%04d", barcodeValue));
            positionResult.setBackgroundColor(getResources().getColor(R.color.pr_green));
            vibrateSound();
            positionN = true;
        }

        // With both halves present the displayed texts are stored as one row; on success the
        // reset, count refresh and restart wait one second, so the green fields stay visible for
        // that time.
        if ((athleteN == true) && (positionN == true)){

            if (submitToDatabase(athleteResult.getText().toString(), positionResult.getText().toString())){

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Toast.makeText(MainMenu.contextOfApplication, "Result Submitted", Toast.LENGTH_SHORT).show();
                        ResetValues();
                        getNRecords();
                        reStartScanner(0);
                    }
                }, 1000);
            } else {
                Toast.makeText(Scanner.this, "Error Submitting Results", Toast.LENGTH_SHORT).show();
                reStartScanner(2000);
            }
        } else {
            // Only one half is scanned so far, so scanning resumes after 500 ms to read the other
            // barcode.
            reStartScanner(500);
        }
    }

    /**
     * Both kinds of feedback default to on when the preference has never been set; the vibration
     * lasts 50 ms and the sound plays once at full volume on both channels.
     */
    public void vibrateSound(){
        boolean vibrate = getPrefs.getBoolean("cbVibrate", true);
        boolean sound = getPrefs.getBoolean("cbSound", true);

        if (vibrate){ myVib.vibrate(50); }
        if (sound) { sp.play(sSuccess, 1, 1, 0, 0, 1); }
    }

    /**
     * Posts the restart to the current thread's handler so it runs after delayTime ms. It
     * reattaches previewCb, restarts the preview, sets previewing and begins a new autofocus
     * cycle.
     */
    private void reStartScanner(int delayTime){

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // the camera may have been released while this was pending
                if (mCamera == null) return;
                mCamera.setPreviewCallback(previewCb);
                mCamera.startPreview();
                previewing = true;
                mCamera.autoFocus(autoFocusCB);
            }
        }, delayTime);
    }

    /**
     * Opens a new connection, inserts the pair with note "-" and selected 0, then closes it. Any
     * exception, such as stored text that does not parse, returns false, and setText then shows an
     * error.
     */
    public Boolean submitToDatabase(String athlete, String position){
        try {
            SqlDatabase sqlInsert = new SqlDatabase(Scanner.this);
            sqlInsert.open();
            sqlInsert.createEntryNew(athlete, position, "-", 0);
            sqlInsert.close();
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }
    }

    /**
     * Called after a successful submit; clears both halves so the next athlete starts fresh.
     */
    public void ResetValues(){
        athleteResult.setText("-");
        positionResult.setText("-");
        athleteResult.setBackgroundColor(getResources().getColor(R.color.pr_red));
        positionResult.setBackgroundColor(getResources().getColor(R.color.pr_red));
        athleteN = false;
        positionN = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.standard_menu_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Help and preferences are opened by implicit intent actions rather than by class; any
        // other item is ignored.
        switch (menuItem.getItemId()) {
            case R.id.exit:
                finish();
                break;
            case R.id.help:
                Intent i = new Intent("com.bramevan.app.HELP");
                startActivity(i);
                break;
            case R.id.preferences:
                Intent prefs = new Intent("com.bramevan.app.PREFS");
                startActivity(prefs);
                break;
        }
        return false;
    }
}
