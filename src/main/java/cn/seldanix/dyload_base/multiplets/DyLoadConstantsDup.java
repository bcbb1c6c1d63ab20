package cn.seldanix.dyload_base.multiplets;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.seldanix.dyload_booter.BaseInfo.DyLoadPackageFinder;

import com.ryg.dynamicload.internal.DLIntent;

import java.io.File;

/**
 * The booter's copy of the base constants. Market code, chromium level and the minimal SDK of a
 * normal device are set by a build as the app's meta-data.
 */
public class DyLoadConstantsDup {
    /**
     * This is set when the class is first loaded, so it marks the first use in this process rather
     * than the app start.
     */
    private static final long mLaunchTimeStamp = System.currentTimeMillis();

    public static int getMarketCode(Context context) {return getMetaInt(context, "market_code", 0);}
    public static int getChromiumLevel(Context context) {return getMetaInt(context, "chromium_level", 49);}
    public static int getMinNormalBuildSDK(Context context) {return getMetaInt(context, "min_normal_build_sdk", 21);}

    /**
     * Falls back to defvalue when there is no meta-data bundle, when the key is absent, or when
     * the package is unknown.
     */
    private static int getMetaInt(Context context, String name, int defvalue) {
        try {
            Bundle metadata = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metadata != null ? metadata.getInt(name, defvalue) : defvalue;
        } catch (PackageManager.NameNotFoundException e) {
            return defvalue;
        }
    }

    /** Maps a local code into the booter's range, -1000 and below. */
    public static int getBooterError(int errcode) {return -1000 + errcode;}

    public static long getLaunchTimeStamp() {return mLaunchTimeStamp;}

    public static String getSeldaNixCoreVerName(Context context) {
        // The version is read from the core APK file itself, not from an installed package. It is
        // null when the file is missing or cannot be parsed.
        String apk_path = new DyLoadPackageFinder(context).getApkPathToStart();
        PackageInfo pkginfo = context.getPackageManager().getPackageArchiveInfo(apk_path, 0);
        return pkginfo != null ? pkginfo.versionName : null;
    }

    public static String getSeldaNixLauncherVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * All four dirs sit under getFilesDir() and are created on first use.
     */
    public static String getBreakpadCrashDumpsDir(Context context) {return getFilesSubDir(context, "breakpad/dumps");}
    public static String getBreakpadCrashBackupDir(Context context) {return getFilesSubDir(context, "breakpad/backup");}
    public static String getConsoleDumpsDir(Context context) {return getFilesSubDir(context, "console/dumps");}
    public static String getConsoleBackupDir(Context context) {return getFilesSubDir(context, "console/backup");}

    private static String getFilesSubDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        // Returns an empty string, not null, when the dir cannot be made; callers test isEmpty().
        return (dir.isDirectory() || dir.mkdirs()) ? dir.getAbsolutePath() : "";
    }

    public static void startDyloadActivityNoAnima(Activity activity, DLIntent intent) {
        activity.startActivity(intent);
        // Resource 0 for both turns off the enter and exit animations.
        activity.overridePendingTransition(0, 0);
    }
}
