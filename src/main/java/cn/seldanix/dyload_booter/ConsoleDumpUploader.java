/*
 * Gathers console dump files from the dump directory, optionally uploads each one wrapped in a
 * JSON report, and then deletes them. doUploadIfNeededAsync runs doUploadIfNeeded on a new thread.
 * That method decides once per call whether to upload, then for each dump builds the report
 * through verboseConsoleReport, sends it with FtpUploader under a version-prefixed name, and
 * removes the local file. Test market builds also copy each dump to a backup directory first. The
 * throttle state lives in the "console_upload_timestamp" default preference.
 */
package cn.seldanix.dyload_booter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_booter.BaseInfo.FtpUploader;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsoleDumpUploader {
    private static final String TAG = "dyload.booter";

    /**
     * Returns immediately. Any exception from the worker, such as a package lookup or upload
     * failure, is only printed, so callers never see upload errors.
     */
    public static void doUploadIfNeededAsync(final Context context, final boolean marketcode_fortest, final boolean force_upload)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConsoleDumpUploader.doUploadIfNeeded(context, marketcode_fortest, force_upload);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void doUploadIfNeeded(Context context, boolean marketcode_fortest, boolean force_upload) throws Exception
    {
        String console_dump_dir = DyLoadConstantsDup.getConsoleDumpsDir(context);
        // An empty dump directory path turns the whole call into a no-op, and the backup directory
        // is not created either.
        if(console_dump_dir.isEmpty())
        {
            return;
        }

        String console_backup_dir = DyLoadConstantsDup.getConsoleBackupDir(context);
        DiskIOUtils.createDir(console_backup_dir);

        boolean need_upload = false;
        // Test builds and forced calls upload every time and leave the throttle timestamp
        // untouched.
        if(marketcode_fortest || force_upload) {
            need_upload = true;
        }
        else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Uploads only if more than ten minutes have passed since the stored time: stored
            // 1,000,000 and now 1,700,000 give 700,000 ms > 600,000, so the dumps upload. A
            // missing key reads as 0, so the first run uploads, and a clock that is not past the
            // stored time skips the upload.
            long now = System.currentTimeMillis();
            long upload_timestamp = prefs.getLong("console_upload_timestamp", 0);
            if(now > upload_timestamp) {
                long interval = now - upload_timestamp;
                if(interval > (10 * 60 * 1000) ) { //for 10min
                    need_upload = true;
                }
            }

            // The current time is stored on every throttled run, whether it uploads or not, so the
            // gap is measured from the previous run rather than the previous upload.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("console_upload_timestamp", now);
            editor.apply();
        }

        File dumps_folder = new File(console_dump_dir);
        // listFiles gives null when the path is not a listable directory, which ends the call
        // quietly.
        File[] dumps_list = dumps_folder.listFiles();
        if(dumps_list == null)
        {
            return;
        }

        for (File file : dumps_list) {
            String backup_filepath = console_backup_dir + "/" + file.getName();
            if(marketcode_fortest) {
                DiskIOUtils.copy(file.getAbsolutePath(), backup_filepath);
            }

            if(need_upload)
            {
                // If building the report throws, the empty string is uploaded as the body.
                String content ="";
                try {
                    content = verboseConsoleReport(context, file);
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Version "2.3" and dump "a.txt" give the remote name "console-log/2.3-a.txt".
                // Without a core version name, the app's versionName plus "-unknown" is used
                // instead.
                String vername = DyLoadConstantsDup.getSeldaNixCoreVerName(context);
                if(vername == null)
                {
                    Context appctx = context.getApplicationContext();
                    PackageInfo pkginfo = appctx.getPackageManager().
                            getPackageInfo(appctx.getPackageName(), 0);
                    vername = pkginfo.versionName+"-unknown";
                }

                String uploadname = vername+"-"+file.getName();
                FtpUploader.UploadToDefault("console-log/"+uploadname, content.getBytes());
            }

            // The dump is deleted whether or not it was uploaded on this run, so throttled runs
            // discard their dumps.
            DiskIOUtils.deleteFileOrDir(file.getAbsolutePath());
        }
    }

    /**
     * Builds a two-space-indented JSON report with a "Launcher" node (app package, market code,
     * versions), a "DyLoadBooter" node from the DyLoadContext package info, an empty "LogicModule"
     * node, and the dump contents under "ConnsoleError". context must be a DyLoadContext, since it
     * is cast for its package info.
     */
    private static String verboseConsoleReport(Context context, File file) throws JSONException, PackageManager.NameNotFoundException, IOException
    {
        Context appctx = context.getApplicationContext();
        String app_vername = appctx.getPackageManager().
                getPackageInfo(appctx.getPackageName(), 0).versionName;
        int app_vercode = appctx.getPackageManager().
                getPackageInfo(appctx.getPackageName(), 0).versionCode;

        JSONObject console_info = new JSONObject();
        {
            JSONObject console_info_launcher_node = new JSONObject();
            console_info.put("Launcher", console_info_launcher_node);

            console_info_launcher_node.put("PackageName", context.getApplicationContext().getPackageName());
            console_info_launcher_node.put("MarketCode", DyLoadConstantsDup.getMarketCode(context));
            console_info_launcher_node.put("VersionName", app_vername);
            console_info_launcher_node.put("VersionCode", app_vercode);
        }

        {
            PackageInfo booter_pkginfo = ((DyLoadContext)context).getPackageInfo();
            JSONObject console_info_dyloadbooter_node = new JSONObject();
            console_info.put("DyLoadBooter", console_info_dyloadbooter_node);

            console_info_dyloadbooter_node.put("PackageName", context.getPackageName());
            console_info_dyloadbooter_node.put("VersionName", booter_pkginfo.versionName);
            console_info_dyloadbooter_node.put("VersionCode", booter_pkginfo.versionCode);
        }

        {
            JSONObject console_info_logicmodule_node = new JSONObject();
            console_info.put("LogicModule", console_info_logicmodule_node);

        }

        // Used when the file cannot be read, so the report still carries a one-element array.
        String console_error = "['Error to get console error info']";
        InputStream is = null;
        try {
            byte[] buf = new byte[ (int) file.length() ];
            is = new FileInputStream( file);
            is.read(buf);

            // The dump text is wrapped in brackets and later parsed as a JSON array, so it must
            // hold comma-separated JSON values: {"a":1},{"b":2} becomes a two-element array. Text
            // that does not parse makes the JSONArray constructor throw, and the caller then
            // uploads an empty body.
            console_error = "[" + new String(buf)+ "]";
        }catch (Exception e) {
            Log.e(TAG, "Failed to read " + file.getAbsolutePath());
        }finally {
            if(is != null) {
                is.close();
            }
        }

        JSONArray console_info_log_node = new JSONArray(console_error);
        console_info.put("ConnsoleError", console_info_log_node);

        return console_info.toString(2);
    }
}
