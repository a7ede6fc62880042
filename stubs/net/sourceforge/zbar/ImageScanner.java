/* Stand-in for ZBar's ImageScanner (net.sourceforge.zbar, zbar AAR): ZBar's Java classes need its
 * native library, built for Android, which can't load on this JVM. Compiled for the runs only; it
 * hands the decoding of the Y800 (greyscale) frame to ZXing. */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ImageScanner {
    // The ZXing formats that ZBar reads too, and ZBar's type number for each.
    private static final List<BarcodeFormat> FORMATS = Arrays.asList(BarcodeFormat.EAN_8,
            BarcodeFormat.UPC_E, BarcodeFormat.UPC_A, BarcodeFormat.EAN_13, BarcodeFormat.ITF,
            BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.QR_CODE,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128);
    private static final int[] TYPES = {8, 9, 12, 13, 25, 38, Symbol.CODE39, 64, 93, Symbol.CODE128};
    private static final Map<DecodeHintType, Object> HINTS =
            Collections.<DecodeHintType, Object>singletonMap(DecodeHintType.POSSIBLE_FORMATS, FORMATS);

    private SymbolSet results = new SymbolSet();

    public void setConfig(int symbology, int config, int value) {
        // The densities only thin out the lines ZBar reads; ZXing reads the whole frame.
    }

    /** Returns the number of symbols found in the image's first width*height bytes. */
    public int scanImage(Image image) {
        results = new SymbolSet();
        PlanarYUVLuminanceSource frame = new PlanarYUVLuminanceSource(image.data, image.width,
                image.height, 0, 0, image.width, image.height, false);
        try {
            Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(frame)), HINTS);
            results.add(new Symbol(TYPES[FORMATS.indexOf(r.getBarcodeFormat())], r.getText()));
        } catch (NotFoundException e) {
            // no symbol in this frame
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
