/* Stand-in for ZBar's Config (net.sourceforge.zbar, zbar AAR): ZBar's Java classes need its native
 * library, built for Android, which can't load on this JVM. Compiled for the runs only; holds the
 * two settings Scanner names. */
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
