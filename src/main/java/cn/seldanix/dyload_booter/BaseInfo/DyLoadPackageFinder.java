package cn.seldanix.dyload_booter.BaseInfo;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_booter.R;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Where the dyload packages live: the booter's private folders, its assets (dyload/<name>) and
 * the update server.
 */
public class DyLoadPackageFinder {
    private static final String TAG = "dyload.booter";
    private static final String UPDATE_URL = "http://update.example/dyload/";
    private Context mContext = null;

    public DyLoadPackageFinder(Context context) {
        mContext = context;
    }

    /**
     * getDir creates each folder when it is missing, so these folders exist again after
     * clearAllPackages.
     */
    public String getDyLoadInternalPath() {return mContext.getDir("dyload_internal", Context.MODE_PRIVATE).getAbsolutePath();}
    public String getDyLoadOptimizedPath() {return mContext.getDir("dyload_optimized", Context.MODE_PRIVATE).getAbsolutePath();}
    public String getContentLibPath() {return mContext.getDir("dyload_solib", Context.MODE_PRIVATE).getAbsolutePath();}

    /**
     * True for an empty list. Otherwise it is false at the first package that is not a regular
     * file in the internal dir.
     */
    public boolean checkAllPackagesFromInternal(String[] pkg_list) {
        for (String pkgname : pkg_list) {
            if (getPkgAbsPath(pkgname) == null) {
                return false;
            }
        }
        return true;
    }

    public void clearAllPackages() {
        // The solib dir is kept. Only the packages and their optimized output are removed,
        // together with the two dirs themselves.
        DiskIOUtils.deleteFileOrDir(getDyLoadInternalPath());
        DiskIOUtils.deleteFileOrDir(getDyLoadOptimizedPath());
    }

    public boolean extractPackagesInternal(String[] pkg_list) {
        for (String pkgname : pkg_list) {
            // Stops at the first package missing from the assets, and the packages before it stay
            // extracted.
            if (!extractPackage(mContext, pkgname, getDyLoadInternalPath() + "/" + pkgname)) {
                return false;
            }
        }
        return true;
    }

    public boolean downloadPackagesFromInternet(String[] pkg_list) {
        for (String pkgname : pkg_list) {
            // Stops at the first failed download, the same way extraction does.
            if (!downloadPackage(pkgname, getDyLoadInternalPath() + "/" + pkgname)) {
                return false;
            }
        }
        return true;
    }

    /** A package that the core left in the auto-update cache dir replaces the internal one. */
    public void checkAndReplaceDiffUpgradedPackages() {
        // DyLoadBaseInfo.prepare must have run. The rename result is ignored, so a failed move
        // leaves the cached file where it is.
        String cache_dir = DyLoadBaseInfo.getInstance().getAutoUpdateCacheDir();
        for (String pkgname : DyLoadBaseInfo.getInstance().getAllDyLoadPkgList()) {
            String upgraded_path = cache_dir + "/" + pkgname;
            if (DiskIOUtils.isFileExist(upgraded_path)) {
                Log.i(TAG, "replace " + pkgname + " with the diff-upgraded package");
                DiskIOUtils.renameFile(upgraded_path, getDyLoadInternalPath() + "/" + pkgname);
            }
        }
    }

    public String getApkPathToStart() {
        // The first entry of dyload_core_pkg_list is the APK that gets started.
        return getDyLoadInternalPath() + "/" + mContext.getResources().getStringArray(R.array.dyload_core_pkg_list)[0];
    }

    public String getPkgAbsPath(String pkgname) {
        File pkg = new File(getDyLoadInternalPath(), pkgname);
        // Null when the package is absent or is a directory.
        return pkg.isFile() ? pkg.getAbsolutePath() : null;
    }

    /** Copies dyload/<pkgname> from the booter's assets to dst_path; false when it is missing. */
    public static boolean extractPackage(Context context, String pkgname, String dst_path) {
        try {
            // AssetManager.open throws when the asset is missing, which is the false case.
            DiskIOUtils.copy(context.getAssets().open("dyload/" + pkgname), dst_path);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "No " + pkgname + " in the assets");
            return false;
        }
    }

    /** Gets <pkgname> from the update server into dst_path; false on any failure. */
    public static boolean downloadPackage(String pkgname, String dst_path) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(UPDATE_URL + pkgname).openConnection();
            // It waits up to 10 s to connect and up to 30 s between reads.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            // Any status other than 200 counts as a failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Failed to download " + pkgname + ": HTTP " + conn.getResponseCode());
                return false;
            }
            DiskIOUtils.copy(conn.getInputStream(), dst_path);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Failed to download " + pkgname, e);
            return false;
        }
    }
}
