package cn.seldanix.dyload_booter.Breakpad;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lombok.SneakyThrows;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class CrashDumpUploader {

    private static final String TAG = "dyload.booter";
    public static final String FTP_HOST = "dumps.example";
    public static final short FTP_PORT = 2121;
    public static final String FTP_USER = "YOUR_FTP_USER";
    public static final String FTP_PASSWD = "YOUR_FTP_PASSWORD";

    /**
     * Runs the upload on a new thread per call. Failures are only printed.
     */
    public static void doUploadIfNeededAsync(
            final Context context, final boolean marketcode_fortest, final boolean force_upload) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doUploadIfNeeded(context, marketcode_fortest, force_upload);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void doUploadIfNeeded(
            Context context, boolean marketcode_fortest, boolean force_upload) throws Exception {
        String crashdir = "log";

        String crash_dump_dir = DyLoadConstantsDup.getBreakpadCrashDumpsDir(context);
        if (crash_dump_dir.isEmpty()) {
            return;
        }

        String backup_crash_dir = DyLoadConstantsDup.getBreakpadCrashBackupDir(context);
        DiskIOUtils.createDir(backup_crash_dir);
        final String pendingdumpfileprefix = "crashlog";
        String redirect_filepath = backup_crash_dir + '/' + pendingdumpfileprefix;
        String uploadname = null;

        File[] filelist = (new File(crash_dump_dir)).listFiles();
        if (filelist == null) {
            filelist = new File[0];
        }
        // A pending slot counts only when both the dump and its ".upload" name file exist.
        boolean redirect_fileexists = false;
        if (DiskIOUtils.isFileExist(redirect_filepath) &&
                DiskIOUtils.isFileExist(redirect_filepath + ".upload")) {
            redirect_fileexists = true;
        }

        // Only the first dump moves into the single pending slot. All other dumps, and every dump
        // while a slot is already pending, are deleted. With marketcode_fortest, a copy of each is
        // kept first.
        for (File file : filelist) {
            String backup_filepath = backup_crash_dir + '/' + file.getName();
            if (marketcode_fortest) {
                DiskIOUtils.copy(file.getAbsolutePath(), backup_filepath);
            }

            if (!redirect_fileexists) {
                DiskIOUtils.renameFile(file.getAbsolutePath(), redirect_filepath);

                uploadname = file.getName();
                if (!uploadname.contains("seldanix-")) {
                    String vername = DyLoadConstantsDup.getSeldaNixCoreVerName(context);
                    if (vername == null) {
                        vername = DyLoadConstantsDup.getSeldaNixLauncherVerName(context) + "-unknown";
                    }
                    uploadname = vername + '-' + uploadname;
                }

                // The ".upload" file holds the remote name and completes the slot, so a later run
                // can upload it without the original file.
                FileOutputStream fos = new FileOutputStream(new File(redirect_filepath + ".upload"));
                fos.write(uploadname.getBytes());
                fos.close();
                redirect_fileexists = true;
            }
            DiskIOUtils.deleteFileOrDir(file.getAbsolutePath());
        }

        if (!DiskIOUtils.isFileExist(redirect_filepath) ||
                !DiskIOUtils.isFileExist(redirect_filepath + ".upload")) {
            return;
        }

        // No dump was moved this run, so read back the stored name. Only the first read of up to
        // 4096 bytes is used.
        if (uploadname == null) {
            FileInputStream fis = new FileInputStream(new File(redirect_filepath + ".upload"));
            byte[] buffer = new byte[4096];
            int len = fis.read(buffer);
            fis.close();
            if (len > 0) {
                uploadname = new String(buffer, 0 , len);
            }
        }

        if (uploadname == null || uploadname.isEmpty()) {
            return;
        }

        // Throttle for normal builds: skip if the last attempt was under 10 minutes ago (10 * 60 *
        // 1000 = 600000 ms). The timestamp is saved before uploading, so a failed upload also
        // waits out the window. A stored time at or after now, such as after a clock change, does
        // not block.
        if (!marketcode_fortest && !force_upload) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long now = System.currentTimeMillis();
            long upload_timestamp = prefs.getLong("crash_upload_timestamp", 0);
            if (now > upload_timestamp && now - upload_timestamp < 10 * 60 * 1000) {
                return;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("crash_upload_timestamp", now);
            editor.apply();
        }

        try {
            // Chromium levels above 39 upload into "log_49" instead of "log".
            if (DyLoadConstantsDup.getChromiumLevel(context) > 39) {
                crashdir = crashdir + "_49";
            }

            String date = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.getDefault())
                    .format(new Date());
            String device_info =
                    '['
                    + Build.MANUFACTURER
                    + '.'
                    + Build.MODEL
                    + '.'
                    + Build.BRAND
                    + '.'
                    + Build.PRODUCT
                    + '.'
                    + Build.DEVICE
                    + ']';
            // Names built here always contain '-'. Device info goes after the first one, so
            // "1.0-abc.dmp" becomes "1.0-[Maker.Model.Brand.Product.Device]-abc.dmp".
            int sepidx = uploadname.indexOf('-');
            String fullname = uploadname.substring(0, sepidx)
                    + '-'
                    + device_info
                    + '-'
                    + uploadname.substring(sepidx + 1);
            ftpUpload(FTP_HOST,
                   FTP_PORT,
                   FTP_USER,
                   FTP_PASSWD,
                   crashdir,
                   date + '-' + Uri.encode(fullname),
                   redirect_filepath);

            // Pending files are removed only after ftpUpload returns. On any exception they stay
            // for the next call.
            DiskIOUtils.deleteFileOrDir(redirect_filepath);
            DiskIOUtils.deleteFileOrDir(redirect_filepath + ".upload");
            // Just log for debug.
            Log.i(TAG, "Crash dump file uploaded");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SneakyThrows
    public static void ftpUpload(
            String host, short port,
            String username, String password,
            String remote_filedir, String remote_filename,
            String local_filepath) throws Exception {
        FTPClient ftpclient = new FTPClient();
        // Both timeouts are in milliseconds: 10 s to connect, 30 s for data transfer.
        ftpclient.setConnectTimeout(10000);
        ftpclient.setDataTimeout(30000);

        FileInputStream fis = null;
        try {
            ftpclient.connect(host, port);
            boolean loginret = ftpclient.login(username, password);
            int ret = ftpclient.getReplyCode();
            // Both the login result and the reply code must indicate success.
            if (!loginret || !FTPReply.isPositiveCompletion(ret)) {
                throw new Exception("Ftpclient has failed to login "
                        + "ftp://" + host + ":" + port);
            }

            // Results are ignored here, since the directory may already exist.
            ftpclient.makeDirectory(remote_filedir);
            ftpclient.changeWorkingDirectory(remote_filedir);
            ftpclient.setBufferSize(1024);
            ftpclient.setControlEncoding("UTF-8");
            ftpclient.enterLocalPassiveMode();
            // Binary mode keeps the dump bytes unchanged in transit.
            ftpclient.setFileType(FTP.BINARY_FILE_TYPE);

            fis = new FileInputStream(local_filepath);
            if (!ftpclient.storeFile(remote_filename, fis)) {
                throw new Exception("Ftpclient has failed to store " + remote_filename);
            }
        } catch (IOException ex) {
            // Only IOExceptions are wrapped. Login and store failures propagate as plain
            // Exceptions.
            throw new RuntimeException("Error exists on FTPClient！", ex);
        } finally {
            if (fis != null) {
                fis.close();
            }

            try {
                if (ftpclient.isConnected()) {
                    ftpclient.logout();
                    ftpclient.disconnect();
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to close FTPClient！", e);
            }
        }
    }

}
