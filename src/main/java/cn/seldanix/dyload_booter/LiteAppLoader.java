package cn.seldanix.dyload_booter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_booter.BaseInfo.DyLoadBaseInfo;
import cn.seldanix.dyload_booter.BaseInfo.DyLoadPackageFinder;

import java.io.File;

/**
 * Gets, installs and starts the lite app on devices below the normal SDK. Each step returns -80
 * on success, else its own booter error.
 */
public class LiteAppLoader {
    private static final String TAG = "dyload.booter";
    private Context mContext = null;
    private String mLitePkgName = null;
    private String mLiteApkName = null;
    private String mLiteApkPath = null;
    private ProgressDialog mProgressDialog = null;

    public LiteAppLoader(Context context, DyLoadBaseInfo baseinfo) {
        mContext = context;
        mLitePkgName = context.getString(R.string.dyload_lite_pkg_name);
        mLiteApkName = context.getString(R.string.dyload_lite_apk_name);
        // Extraction and download both write this path, and installApkSync reads it.
        mLiteApkPath = baseinfo.getAutoUpdateCacheDir() + "/" + mLiteApkName;
    }

    public int startAppSync() {
        // Null when the package is not installed or has no launcher activity.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mLitePkgName);
        if (intent == null) {
            Log.i(TAG, "LiteAppLoader: " + mLitePkgName + " is not installed");
            // -33 maps to -1033, for not installed and for a failed start alike.
            return DyLoadConstantsDup.getBooterError(-33);
        }
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return DyLoadConstantsDup.getBooterError(-33);
        }
        return -80;
    }

    public void showProgressDialog() {
        // It is not cancelable, so it stays up until hideProgressDialog.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getString(R.string.dyload_lite_preparing));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    public int downloadPackage() {
        // The assets are tried first, and the server only when the APK is not bundled. If both
        // fail the result is -1031.
        if (DyLoadPackageFinder.extractPackage(mContext, mLiteApkName, mLiteApkPath)
                || DyLoadPackageFinder.downloadPackage(mLiteApkName, mLiteApkPath)) {
            return -80;
        }
        return DyLoadConstantsDup.getBooterError(-31);
    }

    /** Hands the APK to the system installer, then waits up to a minute for the package. */
    public int installApkSync() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(mLiteApkPath)), "application/vnd.android.package-archive");
        mContext.startActivity(intent);

        // It polls 120 times 500 ms apart, about 60 s, and returns as soon as the package is
        // known, else -1032. It blocks the calling thread the whole time.
        for (int i = 0; i < 120; i++) {
            try {
                mContext.getPackageManager().getPackageInfo(mLitePkgName, 0);
                return -80;
            } catch (PackageManager.NameNotFoundException e) {
                Thread.sleep(500);
            }
        }
        return DyLoadConstantsDup.getBooterError(-32);
    }
}
