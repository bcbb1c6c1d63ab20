package cn.seldanix.dyload_booter.BaseInfo;

import cn.seldanix.dyload_booter.Breakpad.CrashDumpUploader;

import java.io.File;
import java.io.FileOutputStream;

/** Stores content on the default FTP server, the one CrashDumpUploader names. */
public class FtpUploader {
    public static void UploadToDefault(String remote_path, byte[] content) throws Exception {
        // The content goes through a temp file because ftpUpload takes a local path. The finally
        // block deletes it on success and on failure.
        File tmpfile = File.createTempFile("ftpupload", null);
        try {
            FileOutputStream fos = new FileOutputStream(tmpfile);
            fos.write(content);
            fos.close();

            // Splits at the last slash, so "a/b/c.txt" gives dir "a/b" and name "c.txt". Without a
            // slash sepidx is -1 and substring(0, -1) throws.
            int sepidx = remote_path.lastIndexOf('/');
            CrashDumpUploader.ftpUpload(CrashDumpUploader.FTP_HOST, CrashDumpUploader.FTP_PORT,
                    CrashDumpUploader.FTP_USER, CrashDumpUploader.FTP_PASSWD,
                    remote_path.substring(0, sepidx), remote_path.substring(sepidx + 1),
                    tmpfile.getAbsolutePath());
        } finally {
            tmpfile.delete();
        }
    }
}
