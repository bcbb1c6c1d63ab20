package cn.seldanix.dyload_booter.BaseInfo;

import android.content.Context;
import android.content.SharedPreferences;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_booter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * What the booter keeps between runs, in SharedPreferences, and the package lists of this build.
 */
public class DyLoadBaseInfo {
    private static final String DEFAULT_BRANCH_NAME = "master";
    private static final String DEFAULT_PACKAGE_TYPE = "full";
    private static DyLoadBaseInfo mBaseInfo = null;

    private SharedPreferences mPrefs = null;
    private int mMarketCode = 0;
    private String mBranchName = null;
    private String mPackageType = null;
    private String mAutoUpdateCacheDir = null;
    private String[] mCorePkgList = null;
    private String[] mAllPkgList = null;

    /**
     * This is a process-wide instance. prepare must run before any getter or pref method, because
     * they read the fields and mPrefs it sets.
     */
    public static synchronized DyLoadBaseInfo getInstance() {
        if (mBaseInfo == null) {
            mBaseInfo = new DyLoadBaseInfo();
        }
        return mBaseInfo;
    }

    /** Returns 0, or -1 when the auto-update cache dir cannot be made. */
    public int prepare(Context context) {
        mPrefs = context.getSharedPreferences("dyload_baseinfo", Context.MODE_PRIVATE);
        mMarketCode = DyLoadConstantsDup.getMarketCode(context);
        // The defaults live only in memory until resetBaseInfo writes them.
        mBranchName = mPrefs.getString("branch_name", DEFAULT_BRANCH_NAME);
        mPackageType = mPrefs.getString("package_type", DEFAULT_PACKAGE_TYPE);

        mCorePkgList = context.getResources().getStringArray(R.array.dyload_core_pkg_list);
        // The core packages come first, so the all-list is the core list followed by the others,
        // in resource order.
        ArrayList<String> all_list = new ArrayList<String>(Arrays.asList(mCorePkgList));
        all_list.addAll(Arrays.asList(context.getResources().getStringArray(R.array.dyload_other_pkg_list)));
        mAllPkgList = all_list.toArray(new String[0]);

        File cache_dir = new File(context.getFilesDir(), "dyload_autoupdate");
        // On failure the prefs, market code and lists are already set, but mAutoUpdateCacheDir
        // stays null.
        if (!cache_dir.isDirectory() && !cache_dir.mkdirs()) {
            return -1;
        }
        mAutoUpdateCacheDir = cache_dir.getAbsolutePath();
        return 0;
    }

    /** True on a first run, or when a reset left the flushing flag set. */
    public boolean beInterrupted() {
        // branch_name is absent until resetBaseInfo has committed once, which marks a first run.
        return !mPrefs.contains("branch_name") || mPrefs.getBoolean("flushing", false);
    }

    public void triggerFlushingFlag(boolean flushing) {
        // commit() writes synchronously, so the flag is on disk when this returns, even if the
        // process dies next.
        mPrefs.edit().putBoolean("flushing", flushing).commit();
    }

    public void resetBaseInfo() {
        mBranchName = DEFAULT_BRANCH_NAME;
        mPackageType = DEFAULT_PACKAGE_TYPE;
        // Writing branch_name makes later beInterrupted calls see a non-first run. The flushing
        // flag is left as it is.
        mPrefs.edit().putString("branch_name", mBranchName).putString("package_type", mPackageType).commit();
    }

    public int getMarketCode() {return mMarketCode;}
    public String[] getSeldaNixCorePkgList() {return mCorePkgList;}
    public String[] getAllDyLoadPkgList() {return mAllPkgList;}
    public String getBranchName() {return mBranchName;}
    public String getPackageType() {return mPackageType;}
    public String getAutoUpdateCacheDir() {return mAutoUpdateCacheDir;}
}
