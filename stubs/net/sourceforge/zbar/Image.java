/* Stand-in for ZBar's Image (net.sourceforge.zbar, zbar AAR): ZBar's Java classes need its native
 * library, built for Android, which can't load on this JVM. Compiled for the runs only; holds a
 * frame for ImageScanner. */
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
