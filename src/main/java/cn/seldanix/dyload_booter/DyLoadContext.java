package cn.seldanix.dyload_booter;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * The context that the launcher makes around its activity for the booter APK it loaded: the
 * booter's R ids and assets resolve in that APK.
 */
public class DyLoadContext extends ContextWrapper {
    private PackageInfo mPackageInfo = null;
    private AssetManager mAssetManager = null;
    private Resources mResources = null;

    public DyLoadContext(Context base, String apk_path) {
        super(base);
        mPackageInfo = base.getPackageManager().getPackageArchiveInfo(apk_path, 0);
        try {
            mAssetManager = AssetManager.class.newInstance();
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(mAssetManager, apk_path);
        } catch (Exception e) {
            throw new RuntimeException("Failed to load the resources of " + apk_path, e);
        }
        Resources base_res = base.getResources();
        mResources = new Resources(mAssetManager, base_res.getDisplayMetrics(), base_res.getConfiguration());
    }

    public PackageInfo getPackageInfo() {return mPackageInfo;}

    @Override
    public Resources getResources() {return mResources;}

    @Override
    public AssetManager getAssets() {return mAssetManager;}
}
