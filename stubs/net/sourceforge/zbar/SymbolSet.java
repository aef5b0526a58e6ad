/*
 * Stand-in for ZBar (a native barcode scanner), which no registry serves here: it hands the
 * decoding on to ZXing, which reads the same symbols from a greyscale (Y800) frame.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;

/**
 * The symbols found in a frame.
 */
public class SymbolSet extends ArrayList<Symbol> {
    /**
     * An ArrayList here; ZBar's is not.
     */
    private static final long serialVersionUID = 1L;
}
