/*
 * Stand-in for the ZBar barcode library (net.sourceforge.zbar), whose native library cannot load on
 * the JVM that hosts this app here. Only the members the app calls; the decoding is done by zxing.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

/** Finds the QR code in a grey frame. */
public class ImageScanner {

    private SymbolSet results = new SymbolSet();

    /**
     * Takes the scan density settings. zxing reads the whole frame, so they change nothing here.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /**
     * Scans a "Y800" frame and returns how many codes it found (0 or 1); the codes are then in
     * getResults.
     */
    public int scanImage(Image image) {
        results = new SymbolSet();
        if (image.data == null || image.data.length < image.width * image.height) {
            return 0;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                image.data, image.width, image.height, 0, 0, image.width, image.height, false);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            results.symbols.add(new Symbol(result.getText()));
        } catch (ReaderException e) {
            // no code in this frame
        }
        return results.symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
