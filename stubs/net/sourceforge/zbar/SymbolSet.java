/* Stand-in for ZBar's SymbolSet (net.sourceforge.zbar, zbar AAR): ZBar's Java classes need its
 * native library, built for Android, which can't load on this JVM. Compiled for the runs only; the
 * symbols found by the last scan. */
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
