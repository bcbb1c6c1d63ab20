package cn.seldanix.dyload_booter;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * The context that the launcher makes around its activity for the booter APK it loaded: the
 * booter's R ids and assets resolve in that APK.
 */
public class DyLoadContext extends ContextWrapper {
    private PackageInfo mPackageInfo = null;
    private Resources mResources = null;

    public DyLoadContext(Context base, String apk_path) {
        super(base);
        // Resources are loaded from sourceDir and publicSourceDir, so both are pointed at the APK
        // file.
        mPackageInfo = base.getPackageManager().getPackageArchiveInfo(apk_path, 0);
        mPackageInfo.applicationInfo.sourceDir = apk_path;
        mPackageInfo.applicationInfo.publicSourceDir = apk_path;
        try {
            mResources = base.getPackageManager().getResourcesForApplication(mPackageInfo.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Failed to load the resources of " + apk_path, e);
        }
    }

    public PackageInfo getPackageInfo() {return mPackageInfo;}

    /**
     * Overriding both methods makes the booter's R ids and asset opens resolve in the loaded APK
     * instead of in the base context.
     */
    @Override
    public Resources getResources() {return mResources;}

    @Override
    public AssetManager getAssets() {return mResources.getAssets();}
}
