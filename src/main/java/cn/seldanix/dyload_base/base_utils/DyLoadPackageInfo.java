package cn.seldanix.dyload_base.base_utils;

import android.content.Context;
import android.content.pm.PackageInfo;

/** The booter APK's own PackageInfo, kept for the whole process. */
public class DyLoadPackageInfo {
    private static PackageInfo mBooterPackageInfo = null;

    public static void setBooterPackageInfo(PackageInfo pkginfo) {mBooterPackageInfo = pkginfo;}

    /**
     * The context is not used. setBooterPackageInfo must have run first, since the stored info is
     * read directly.
     */
    public static String getBooterVerName(Context context) {
        return mBooterPackageInfo.versionName;
    }
}
