/* Stand-in for ZBar's libiconv.so: an empty shared library, so that Scanner's
 * System.loadLibrary("iconv") loads on this JVM. The decoding it served is done by the ZBar
 * stand-in (stubs/net/sourceforge/zbar), which hands frames to ZXing. */
