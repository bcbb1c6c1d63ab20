// Stand-in for the DL plug-in framework's DLIntent: an Intent that carries the plug-in package.
package com.ryg.dynamicload.internal;

import android.content.Intent;

public class DLIntent extends Intent {
    public DLIntent(String pluginPackage) {
        putExtra("extra.package", pluginPackage);
    }
}
