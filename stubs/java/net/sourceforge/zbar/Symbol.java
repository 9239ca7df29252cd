/*
 * Stand-in for the ZBar barcode library (net.sourceforge.zbar), whose native library cannot load on
 * the JVM that hosts this app here. Only the members the app calls; the decoding is done by zxing.
 */
package net.sourceforge.zbar;

/** One decoded code. */
public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    /** The text the code holds. */
    public String getData() {
        return data;
    }
}
