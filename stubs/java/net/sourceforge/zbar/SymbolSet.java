/*
 * Stand-in for the ZBar barcode library (net.sourceforge.zbar), whose native library cannot load on
 * the JVM that hosts this app here. Only the members the app calls; the decoding is done by zxing.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The codes found by the last scan. */
public class SymbolSet implements Iterable<Symbol> {
    final List<Symbol> symbols = new ArrayList<>();

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
