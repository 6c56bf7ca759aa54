// Stand-in for the host IDE app's class: Zo() is the folder where the host keeps the NDK.
package com.aide.ui.build.android;

import java.io.File;

public class Q {
    public static File Zo() {
        return new File("/data/data/aidepro.top/no_backup/ndksupport-1710240003");
    }
}
