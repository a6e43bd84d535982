// Stand-in for the im360 player library, which can't be had: this one has no native core to load.
package com.im360.util;

public class LibraryUtil {
    public static void loadLibs() {
    }
}
