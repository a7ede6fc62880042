/* Stand-in for ZBar's Symbol (net.sourceforge.zbar, zbar AAR): ZBar's Java classes need its native
 * library, built for Android, which can't load on this JVM. Compiled for the runs only; one decoded
 * barcode with ZBar's type number. */
package net.sourceforge.zbar;

public class Symbol {
    public static final int CODE39 = 39;
    public static final int CODE128 = 128;

    private final int type;
    private final String data;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
