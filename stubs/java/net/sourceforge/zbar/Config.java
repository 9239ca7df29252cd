/*
 * Stand-in for the ZBar barcode library (net.sourceforge.zbar), whose native library cannot load on
 * the JVM that hosts this app here. Only the members the app calls; the decoding is done by zxing.
 */
package net.sourceforge.zbar;

/** Scanner settings, passed to ImageScanner.setConfig. */
public class Config {
    /** Scan every n-th pixel column. */
    public static final int X_DENSITY = 1;
    /** Scan every n-th pixel row. */
    public static final int Y_DENSITY = 2;
}
