/*
 * Robolectric tests that drive both barcode scanning screens, started from MainMenu, against a
 * faked back camera. open() stores "scannerType" (true picks BarcodeScanner, false picks Scanner)
 * and "enforceOrder", starts the chosen screen, hands its SurfaceView a usable surface so the
 * preview starts, and keeps the Camera that the view holds. scan() draws a Code 128 barcode into
 * an NV21 preview frame, passes it to that camera's preview callback and advances the main looper.
 * rows() and text() then read what was stored and shown. Each shared test body runs once for each
 * scanner type.
 */
package com.bramevan.parkrunutilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;

/** Both scanners, opened from MainMenu's scanner button, fed Code 128 frames by the camera. */
@RunWith(RobolectricTestRunner.class)
public class ScannersTest {
    private Activity screen;
    private Camera camera;

    @Before
    public void backCamera() {
        // A back-facing camera registered at id 0 gives the scanners a camera to open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Sets the preferences, clicks the scanner button and runs the started screen's preview. */
    private void open(boolean scannerType, boolean enforceOrder) throws Exception {
        // commit() writes the preferences before MainMenu is built and reads them to pick the
        // scanner.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("scannerType", scannerType).putBoolean("enforceOrder", enforceOrder).commit();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.b_menu_scanner).performClick();
        Class<? extends Activity> type = scannerType ? BarcodeScanner.class : Scanner.class;
        screen = Robolectric.buildActivity(type, shadowOf(menu).getNextStartedActivity()).setup().get();
        SurfaceView view = null;
        // BarcodeScanner opens its camera on a background thread.
        for (int i = 0; i < 100 && view == null; i++) {
            // Polls up to 100 times with 50 ms sleeps, about five seconds, until a SurfaceView
            // appears under cameraPreview.
            shadowOf(Looper.getMainLooper()).idle();
            view = surface(screen.findViewById(R.id.cameraPreview));
            if (view == null) Thread.sleep(50);
        }
        // Robolectric's holder has no Surface, and dm7's preview starts only once one exists.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            // The returned Surface is backed by a SurfaceTexture, which gives the preview code a
            // surface it can use.
            @Override public Surface getSurface() { return new Surface(new SurfaceTexture(0)); }
        };
        // Each registered callback gets surfaceCreated and then surfaceChanged with the view's
        // size, the order in which a real surface would arrive.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        }
        // The camera sits in a private field whose name depends on the view: a CameraWrapper in
        // "mCameraWrapper" for BarcodeScanner, a plain Camera in "mCamera" for Scanner.
        Object cam = ReflectionHelpers.getField(view, scannerType ? "mCameraWrapper" : "mCamera");
        camera = scannerType ? ((CameraWrapper) cam).mCamera : (Camera) cam;
    }

    /**
     * Depth-first search that returns the first SurfaceView found, or null when the tree has none
     * yet.
     */
    private static SurfaceView surface(View v) {
        if (v instanceof SurfaceView) return (SurfaceView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SurfaceView s = surface(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    /** Hands the camera's callback an NV21 frame that shows the code in the viewfinder. */
    private void scan(String code) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        View shown = ((ViewGroup) screen.findViewById(R.id.cameraPreview)).getChildAt(0);
        // A BarcodeScannerView decodes only inside its framing rectangle, so the code is drawn
        // there; for the other view the whole frame is used.
        Rect in = shown instanceof BarcodeScannerView
                ? ((BarcodeScannerView) shown).getFramingRectInPreview(w, h) : new Rect(0, 0, w, h);
        BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, in.width(), in.height());
        // NV21 holds a w*h luma plane followed by interleaved chroma at a quarter resolution,
        // w*h*3/2 bytes in all; 640 by 480 gives 460800. Filling with 128 leaves the chroma
        // neutral.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                nv21[y * w + x] = (byte) (in.contains(x, y) && bars.get(x - in.left, y - in.top) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(nv21);
        // Advancing the clock three seconds also runs delayed tasks posted after a decode, not
        // only the ones due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private String rows() {
        StringBuilder rows = new StringBuilder();
        SQLiteDatabase db = screen.openOrCreateDatabase("parkrundb", 0, null);
        Cursor c = db.rawQuery("SELECT athlete_id, athlete_position FROM scannerTable", null);
        while (c.moveToNext()) rows.append(c.getInt(0)).append('/').append(c.getInt(1)).append(' ');
        c.close();
        db.close();
        return rows.toString().trim();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void storesPairAndLights(boolean scannerType) throws Exception {
        open(scannerType, false);
        // Reset clears the athlete scanned as A7, so the stored pair holds the later athlete
        // 1234567, and both displays return to "-" after the pair is stored.
        scan("A7");
        screen.findViewById(R.id.bReset).performClick();
        assertEquals("-", text(R.id.tvAthleteIDResult));
        scan("A1234567");
        assertEquals("A1234567", text(R.id.tvAthleteIDResult));
        scan("P0012");
        assertEquals("1234567/12", rows());
        assertEquals("Result Submitted", ShadowToast.getTextOfLatestToast());
        assertEquals("Number of Recorded Scans: 1", text(R.id.tvNRecords));
        assertEquals("-", text(R.id.tvAthleteIDResult));
        assertEquals("-", text(R.id.tvPosistionResult));
        // Each press of the light button toggles the camera's flash mode between torch and off.
        screen.findViewById(R.id.bLight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        screen.findViewById(R.id.bLight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void zxingScannerStoresAthleteAndPositionPair() throws Exception {
        storesPairAndLights(true);
    }

    @Test
    public void zbarScannerStoresAthleteAndPositionPair() throws Exception {
        storesPairAndLights(false);
    }

    @Test
    public void zbarScannerLightWithoutACameraDoesNothing() throws Exception {
        open(false, false);
        String flash = camera.getParameters().getFlashMode();
        // As Camera.open() failing leaves it
        ReflectionHelpers.setField(screen, "mCamera", null);
        screen.findViewById(R.id.bLight).performClick();
        assertEquals(flash, camera.getParameters().getFlashMode());
    }

    /** Invalid codes and, with enforceOrder, a position before any athlete store nothing. */
    private void refuses(boolean scannerType) throws Exception {
        open(scannerType, true);
        // "X12" has the wrong prefix and "A12x" has a non-digit; both are refused with a toast.
        for (String code : new String[] {"X12", "A12x"}) {
            scan(code);
            assertEquals(code + " is an invalid Barcode", ShadowToast.getTextOfLatestToast());
        }
        // With enforceOrder on, a position scanned before any athlete is refused and neither shown
        // nor stored; after A7, the same position stores 7/12.
        scan("P0012");
        assertEquals("Athlete barcode must be scanned before Position barcode.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("-", text(R.id.tvPosistionResult));
        assertEquals("", rows());
        scan("A7");
        scan("P0012");
        assertEquals("7/12", rows());
    }

    @Test
    public void zxingScannerRefusesInvalidCodesAndPositionFirst() throws Exception {
        refuses(true);
    }

    @Test
    public void zbarScannerRefusesInvalidCodesAndPositionFirst() throws Exception {
        refuses(false);
    }
}
