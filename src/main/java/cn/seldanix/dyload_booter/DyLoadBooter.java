/*
 * Boots the dynamically loaded core. A DyLoadBooter is built with the launching activity and a
 * DyLoadContext and registers itself as a static instance, and bootSeldaNixCore then runs fixed
 * steps in order. Those steps enable crash reporting and start dump uploads, register
 * DyLoadBooterCtrlMgrProcessor, prepare base info, possibly hand off to a lite app, drive the
 * splash screen through the launcher's control manager, ensure every dynamic package is present,
 * and start the core activity from its apk. Each failing step records its error through
 * makeAndSendUserLog and returns that code. The static instance and its getters are what the
 * control manager processor reads later.
 */
package cn.seldanix.dyload_booter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.DyLoadPackageInfo;
import cn.seldanix.dyload_base.multiplets.BreakpadDup;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_booter.BaseInfo.DyLoadBaseInfo;
import cn.seldanix.dyload_booter.BaseInfo.DyLoadPackageFinder;
import cn.seldanix.dyload_booter.Breakpad.CrashDumpUploader;
import cn.seldanix.dyload_booter.UserLog.DyLoadUserLog;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;
import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;

import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.utils.DLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class DyLoadBooter {
    private static final String TAG = "dyload.booter";
    /**
     * Holds the last constructed booter. It is set in the constructor and read by
     * DyLoadBooterCtrlMgrProcessor through getDyLoadBooter, so any lookup before construction gets
     * null.
     */
    private static DyLoadBooter mDyLoadBooter = null;
    private Activity mActivity = null;
    private DyLoadContext mContext = null;
    private DyLoadBaseInfo mBaseInfo = null;
    private DyLoadPackageFinder mPackageFinder = null;

    /**
     * context must be a DyLoadContext, or the cast throws. The booter's package info is published
     * to DyLoadPackageInfo before the booter version name is read from it.
     */
    public DyLoadBooter(Activity activity, Context context) {
        mDyLoadBooter = this;
        mActivity = activity;
        mContext = (DyLoadContext)context;

        DyLoadPackageInfo.setBooterPackageInfo(mContext.getPackageInfo());

        // Only logs the version name, and any failure here is ignored.
        try {
            String vername = DyLoadPackageInfo.getBooterVerName(context);
            Log.d(TAG, "DyLoadBooter real vername = " + vername);
        } catch (Exception e) {
        }

        mBaseInfo = DyLoadBaseInfo.getInstance();
        mPackageFinder = new DyLoadPackageFinder(mContext);
        Log.e(TAG, "DyLoadBooter(): diff-update token4 ==================================================");
    }

    /**
     * Returns 0 on success or when a lite app has taken over; otherwise it returns the first
     * failing step's error code. The steps must run in this order because later ones use the
     * prepared base info and the package finder.
     */
    public Integer bootSeldaNixCore() {
        Log.d(TAG, "bootSeldaNixCore()");
        String wts_msg = "";
        int bret = 0;

        //STEP 0: regist breakpad
        boolean marketcode_fortest = false;
        int marketcode = DyLoadConstantsDup.getMarketCode(mContext);
        // Market codes 1 and 1212 count as test builds, which makes ConsoleDumpUploader back up
        // every dump and upload it without throttling.
        if( (marketcode == 1) || (marketcode == 1212) )
        {
            marketcode_fortest = true;
        }
        enableBreakpad(mContext, marketcode_fortest);
        // Runs on its own thread, so boot continues while old console dumps upload.
        ConsoleDumpUploader.doUploadIfNeededAsync(mContext, marketcode_fortest, false);

        //Step: Regist control manager Processor
        SeldaNixDyLoadBooterCtrlMgr.setProcessor( new DyLoadBooterCtrlMgrProcessor() );

        //STEP 1: Prepare base info
        bret = mBaseInfo.prepare(mContext);
        // A failure to prepare base info stops boot with the error derived from -26, before any
        // lite app or splash handling.
        if(bret != 0)
        {
            Log.e(TAG, "DyLoadBooter.prepareBaseInfo() failed.");
            wts_msg = "DyLoadBooter.prepareBaseInfo";
            int errcode = DyLoadConstantsDup.getBooterError(-26);
            makeAndSendUserLog(mContext, errcode, wts_msg);
            return errcode;
        }

        //STEP 2: Check if lite package is needed
        try {
            wts_msg = "DyLoadBooter.startOrDownloadLitePkgIfNeeded";
            bret = startOrDownloadLitePkgIfNeeded(mContext, mBaseInfo);
            // A result of -80 means the lite app started, so the core is not booted. Command 4001
            // goes to the launcher's processor if one is registered, and 0 is returned so the
            // caller treats the hand-off as success.
            if(bret == -80)
            {
                Log.e(TAG, "DyLoadBooter.startOrDownloadLitePkgIfNeeded() "
                +"success to start lite app, exit itself.");
                ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
                if(ctrlmgr_processor != null) {
                    ctrlmgr_processor.postCommand(4001, null);
                }

                return 0;
            }

        }catch (Exception e)
        {
            e.printStackTrace();
            // Exceptions from the lite check map to the -34 error, and the stack trace becomes the
            // log details.
            bret = DyLoadConstantsDup.getBooterError(-34);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            wts_msg = sw.toString();
        }

        // Any other nonzero result, whether from the loader or from the exception path, ends boot
        // here.
        if(bret != 0)
        {
            Log.e(TAG, "DyLoadBooter.startOrDownloadLitePkgIfNeeded() failed.");
            makeAndSendUserLog(mContext, bret, wts_msg);
            return bret;
        }

        //STEP 3. Show splash screen
        wts_msg = "DyLoadBooter.showSplashScreen";
        // Passing false means command 4006 is never sent from this call site.
        bret = showSplashScreen(mContext, false);
        if(bret != 0)
        {
            Log.e(TAG, "DyLoadBooter.showSplashScreen() failed.");
            makeAndSendUserLog(mContext, bret, wts_msg);
            return bret;
        }

        //STEP 4. Diff-upgraded packages
        try {
            wts_msg = "DyLoadBooter.prepareDyloadPackages";
            // Ensures every package exists internally, resetting and re-extracting the packages
            // when needed.
            bret = prepareDyloadPackages(mContext);
        }catch (Exception e)
        {
            e.printStackTrace();
            bret = DyLoadConstantsDup.getBooterError(-35);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            wts_msg = sw.toString();
        }

        if(bret != 0)
        {
            Log.e(TAG, "DyLoadBooter.prepareDyloadPackages() failed.");
            makeAndSendUserLog(mContext, bret, wts_msg);
            return bret;
        }

        //STEP 5: Start SeldaNixCore Activity from apk file.
        try {
            wts_msg = "DyLoadBooter.startSeldaNixCoreActivity";
            // startSeldaNixCoreActivity returns 0 whenever it completes, so this step fails only
            // through an exception.
            bret = startSeldaNixCoreActivity(mActivity);
        }catch (Exception e)
        {
            e.printStackTrace();
            bret = DyLoadConstantsDup.getBooterError(-27);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            wts_msg = sw.toString();
        }

        if(bret != 0)
        {
            Log.e(TAG, "DyLoadBooter.startSeldaNixCoreActivity() failed.");
            makeAndSendUserLog(mContext, bret, wts_msg);
            return bret;
        }

        return 0;
    }

    public static DyLoadBooter getDyLoadBooter() {return mDyLoadBooter;}
    public DyLoadBaseInfo getDyLoadBaseInfo() {return mBaseInfo;}
    public DyLoadPackageFinder getDyLoadPackageFinder() {return mPackageFinder;}

    /**
     * A Breakpad registration failure only logs a warning; the crash dump upload starts either
     * way.
     */
    private void enableBreakpad(Context context, boolean marketcode_fortest) {
        boolean bret = BreakpadDup.enableCrashReporter(context, BreakpadDup.Type.seldanix_booter);
        if (!bret) {
            Log.w(TAG, "Enable breakpad is failed.");
        }

        CrashDumpUploader.doUploadIfNeededAsync(context, marketcode_fortest, false);
    }

    /**
     * Returns 0 when no lite package is needed: chromium level 39 or below, or a device SDK at or
     * above the normal minimum. The loader's -80 means success; it is passed through as -80 when
     * the lite app was started, whether already installed or just downloaded and installed.
     */
    private int startOrDownloadLitePkgIfNeeded(Context context, DyLoadBaseInfo baseinfo) throws Exception
    {
        int errcode = 0;
        int bret = 0;

        int crlevel = DyLoadConstantsDup.getChromiumLevel(mContext);
        int normal_buildsdk = DyLoadConstantsDup.getMinNormalBuildSDK(mContext);
        Log.i(TAG, "startOrDownloadLitePkgIfNeeded() crlevel:" + crlevel + " | normsdk:" +normal_buildsdk+ " | devsdk:"
        + Build.VERSION.SDK_INT);

        // Chromium level 45, a minimum normal SDK of 21 and a device SDK of 19 pass both checks
        // and fall through to the lite loader, while level 39 returns 0 right away.
        if(crlevel <= 39)
        {
            errcode = 0;
            return errcode;
        }

        if(Build.VERSION.SDK_INT >= normal_buildsdk) //Normal device
        {
            errcode = 0;
            return errcode;
        }

        LiteAppLoader liteapp_loader = new LiteAppLoader(context, baseinfo);
        // First tries to start an already installed lite app; -80 here means no download is
        // needed.
        bret = liteapp_loader.startAppSync();
        if(bret == -80)
        {
            //start lite app, and liteapp_loader.startAppSync() exit itself.
            errcode = bret;
            return errcode;
        }

        liteapp_loader.showProgressDialog();

        // The do/while(false) is a breakable block: each failed stage breaks out with its own
        // code, and the progress dialog is hidden on every path.
        do {
            bret = liteapp_loader.downloadPackage(); //local or network
            if(bret != -80)
            {
                liteapp_loader.hideProgressDialog();
                errcode = bret;
                break;
            }

            bret =liteapp_loader.installApkSync();
            liteapp_loader.hideProgressDialog();
            if(bret != -80)
            {
                liteapp_loader.hideProgressDialog();
                errcode = bret;
                break;
            }

            bret = liteapp_loader.startAppSync();
            // Whatever startAppSync returns becomes the result. For the caller, -80 ends boot as
            // success, 0 continues, and anything else aborts.
            errcode = bret; //-80: success to start lite app
        }while(false);

        return errcode;
    }

    private int showSplashScreen(Context context, boolean force_show)
    {
        int errcode = 0;
        int bret = 0;

        // Without a registered launcher processor there is no splash screen to drive, so this step
        // succeeds silently.
        ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
        if(ctrlmgr_processor == null)
        {
            return errcode;
        }

        // A breakable block in which the first failed command picks the error code, from -30, -28
        // or -29 passed to getBooterError.
        do {
            if(force_show) {
                bret = ctrlmgr_processor.postCommand(4006, null);
                if (bret != 0) {
                    errcode = DyLoadConstantsDup.getBooterError(-30);
                    break;
                }
            }

            bret = ctrlmgr_processor.postCommand(4002, null);
            if(bret != 0)
            {
                errcode = DyLoadConstantsDup.getBooterError(-28);
                break;
            }

            // Preset to -1 so that a JSONException while building the payload also yields the -29
            // error.
            bret = -1;
            JSONObject splashscreen_status = new JSONObject();
            // The payload for command 4004 carries the localized prompt strings, an estimated time
            // of 10.0 and a spare range of 5000 to 10000 msec.
            String[] prompt_list = context.getResources().
                    getStringArray(R.array.splashscreen_status_loading_qcastcore);
            try {
                splashscreen_status.put("prompt_list", ControlManagerProcessor.convArrayToJSONArray(prompt_list));
                splashscreen_status.put("estimated_time", 10.0);
                splashscreen_status.put("spare_msec_range",
                        ControlManagerProcessor.convArrayToJSONArray(new Integer[]{5000, 10000}));

                bret = ctrlmgr_processor.postCommand(4004, splashscreen_status);
            }catch (JSONException e) {
                e.printStackTrace();
            }

            if(bret != 0)
            {
                errcode = DyLoadConstantsDup.getBooterError(-29);
                break;
            }
        }while (false);

        return errcode;
    }

    /**
     * Returns 0 when every package in the full list is present internally after any reset and
     * diff-upgrade replacement. It returns the -25 error when reset packages can be neither
     * extracted nor downloaded, and the -24 error when the final check fails.
     */
    private int prepareDyloadPackages(Context context) throws Exception
    {
        int errcode = 0;
        // A reset happens when base info reports an interruption, when any core package is
        // missing, or always for market code 1212.
        boolean be_interrupted = mBaseInfo.beInterrupted();

        String [] qcastcore_list = mBaseInfo.getSeldaNixCorePkgList();
        if(!mPackageFinder.checkAllPackagesFromInternal(qcastcore_list))
        {
            be_interrupted = true;
        }

        if(be_interrupted || (mBaseInfo.getMarketCode() == 1212) )
        {
            Log.w(TAG, "Libraries is first run, update failed or for debug. reset to origin point");
            Log.i("StartUpTimeStamp",
                    "prepareSavedInfo()->clearDyLoadLibraries() timestamp(msec): " + SystemClock.elapsedRealtime());
            // The flushing flag is raised before clearing and lowered only once the packages are
            // ready again, so the -25 return leaves it raised.
            mBaseInfo.triggerFlushingFlag(true);

            mBaseInfo.resetBaseInfo();
            mPackageFinder.clearAllPackages();

            String[] allpkg_list = mBaseInfo.getAllDyLoadPkgList();
            // Internal extraction is tried first, and the network only when extraction fails.
            boolean pkgready = mPackageFinder.extractPackagesInternal(allpkg_list);
            if(!pkgready) {
                Log.w(TAG, "Libraries is exists internal, try to download from internet.");
                pkgready = mPackageFinder.downloadPackagesFromInternet(allpkg_list);
                if(!pkgready) {
                    errcode = DyLoadConstantsDup.getBooterError(-25);
                    return errcode;
                }
            }

            Log.i("StartUpTimeStamp",
                    "prepareSavedInfo()->resetBranchInfo() timestamp(msec): " + SystemClock.elapsedRealtime());
            mBaseInfo.triggerFlushingFlag(false);
        }

        // Runs on every boot, after any reset, so diff-upgraded packages replace the current ones
        // before the final check.
        mPackageFinder.checkAndReplaceDiffUpgradedPackages();

        String [] allpkg_list = mBaseInfo.getAllDyLoadPkgList();
        if(!mPackageFinder.checkAllPackagesFromInternal(allpkg_list))
        {
            errcode = DyLoadConstantsDup.getBooterError(-24);
            return errcode;
        }

        return errcode;
    }

    /**
     * Launches the core through a DLIntent. The target package name is read from the apk, the
     * launching intent's extras are carried over, and the apk path and native library path are
     * added as extras.
     */
    private int startSeldaNixCoreActivity(Activity activity) throws Exception
    {
        String apk_path = mPackageFinder.getApkPathToStart();
        String solib_path = mPackageFinder.getContentLibPath();

        Log.i(TAG, "start qcastcore activity from "+apk_path+" with "+solib_path);

        PackageInfo pkg_info = DLUtils.getPackageInfo(activity, apk_path);
        DLIntent intent = new DLIntent(pkg_info.packageName);
        intent.putExtras(activity.getIntent());
        intent.putExtra("extra.dex.path", apk_path);
        intent.putExtra("extra.content.solib.path", solib_path);
        DyLoadConstantsDup.startDyloadActivityNoAnima(activity, intent);

        return 0;
    }

    /**
     * Records a failure three ways: a user log holding {"retcode": errcode, "details": message}, a
     * synthetic exception passed to Breakpad, and a crash dump upload. A JSON error only leaves
     * fields out of the user log.
     */
    private void makeAndSendUserLog(Context context, int errcode, String message)
    {
        JSONObject jinfo = new JSONObject();
        try {
            jinfo.put("retcode", errcode);
            jinfo.put("details", message);
        }catch (JSONException e)
        {
            e.printStackTrace();
        }

        DyLoadUserLog.packUserLogMessage(context, jinfo.toString());

        Exception e = new Exception("SeldaNix launch failed. errcode:"+errcode);
        try {
            BreakpadDup.processException(Thread.currentThread(), e);

            // Called with the force flag set, right after the exception has been recorded.
            CrashDumpUploader.doUploadIfNeededAsync(context, false, true);
        }catch (Exception excp){
            excp.printStackTrace();
        }
    }
}
