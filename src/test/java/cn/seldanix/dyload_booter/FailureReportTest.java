package cn.seldanix.dyload_booter;

import android.content.Context;
import android.preference.PreferenceManager;

import cn.seldanix.dyload_base.multiplets.BreakpadDup;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_booter.Breakpad.CrashDumpUploader;
import cn.seldanix.dyload_booter.UserLog.DeviceUuidFactory;

import java.io.File;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.mockftpserver.core.command.StaticReplyCommandHandler;
import org.mockftpserver.fake.command.StorCommandHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FailureReportTest extends BooterTestBase {
    @Test
    public void failedBootSendsUserLogAndCrashDump() throws Exception {
        // BARE_APK cannot boot, so the result must be the booter error for -25.
        int errcode = DyLoadConstantsDup.getBooterError(-25);
        assertEquals(errcode, (int) boot(BARE_APK));

        // The user log is sent in the background, so wait for its request first.
        waitFor(() -> mHttpRequests.stream().anyMatch(uri -> uri.getPath().equals("/action/51.jpg")));
        URI request = mHttpRequests.stream().filter(uri -> uri.getPath().equals("/action/51.jpg")).findFirst().get();
        assertEquals("https", request.getScheme());
        // The query is "data=" followed by a JSON array; skip the prefix and take the first log.
        JSONObject log = new JSONArray(request.getQuery().substring("data=".length())).getJSONObject(0);
        assertEquals(51, log.getInt("action"));
        assertEquals(new DeviceUuidFactory(mActivity).getDeviceUuid(), log.getString("uuid"));
        // user_input_content is a JSON string in its own right, and it holds the retcode.
        assertEquals(errcode, new JSONObject(log.getString("user_input_content")).getInt("retcode"));

        waitFor(() -> mFtpFiles.listNames("/log_49").size() == 1);
        String dump = ftpFile("/log_49/" + mFtpFiles.listNames("/log_49").get(0));
        assertTrue(dump.contains("SeldaNix launch failed. errcode:" + errcode));
        String backup = DyLoadConstantsDup.getBreakpadCrashBackupDir(mActivity);
        waitFor(() -> new File(backup).list().length == 0);
    }

    @Test
    public void uploadWaitsTenMinutesUnlessTestMarket() throws Exception {
        Context context = context(FULL_APK);
        BreakpadDup.enableCrashReporter(context, BreakpadDup.Type.seldanix_booter);
        String backup = DyLoadConstantsDup.getBreakpadCrashBackupDir(context);
        crashAThread("first crash");
        // A fresh timestamp means less than ten minutes since the last upload, so the call with
        // false, false sends nothing and only leaves crashlog.upload.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("crash_upload_timestamp", System.currentTimeMillis()).commit();
        CrashDumpUploader.doUploadIfNeededAsync(context, false, false);
        waitFor(() -> new File(backup, "crashlog.upload").exists());
        // Give an upload that should not happen time to reach the server before checking.
        Thread.sleep(500);
        assertTrue(mFtpFiles.listNames("/").isEmpty());

        // Refuse every upload with 550; the third argument true makes the call try anyway.
        StaticReplyCommandHandler refusal = new StaticReplyCommandHandler(550);
        mFtpServer.setCommandHandler("STOR", refusal);
        CrashDumpUploader.doUploadIfNeededAsync(context, false, true);
        waitFor(() -> refusal.numberOfInvocations() == 1);
        mFtpServer.setCommandHandler("STOR", new StorCommandHandler());

        crashAThread("second crash");
        String dumpname = new File(DyLoadConstantsDup.getBreakpadCrashDumpsDir(context)).list()[0];
        // The first crash, held back by the refusal, now goes up, while the second dump stays in
        // the backup folder.
        CrashDumpUploader.doUploadIfNeededAsync(context, true, false);
        waitFor(() -> mFtpFiles.listNames("/log_49").size() == 1);
        assertTrue(ftpFile("/log_49/" + mFtpFiles.listNames("/log_49").get(0)).contains("first crash"));
        assertTrue(new File(backup, dumpname).isFile());
        waitFor(() -> !new File(backup, "crashlog").exists());
    }

    private static void crashAThread(String message) throws Exception {
        Thread thread = new Thread(() -> {throw new IllegalStateException(message);});
        thread.start();
        // The uncaught-exception handler runs before the thread ends, so after join the dump is
        // written.
        thread.join();
    }
}
