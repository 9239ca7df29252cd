/*
 * Stand-in for the ZBar barcode library (net.sourceforge.zbar), whose native library cannot load on
 * the JVM that hosts this app here. Only the members the app calls; the decoding is done by zxing.
 */
package net.sourceforge.zbar;

/** A frame to scan: its size, its pixel format (only "Y800", 8-bit grey, is read) and its bytes. */
public class Image {
    final int width;
    final int height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
