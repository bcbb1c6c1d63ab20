package cn.seldanix.dyload_booter;

import android.preference.PreferenceManager;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConsoleDumpTest extends BooterTestBase {
    @Test
    public void bootUploadsConsoleDumpsForTestMarket() throws Exception {
        // The report's Launcher.MarketCode must echo this value back, as checked in the loop
        // below.
        setMetaData("market_code", 1);
        DyLoadContext context = context(FULL_APK);
        String dumps = DyLoadConstantsDup.getConsoleDumpsDir(context);
        write(dumps + "/console1.log", "{\"line\":1}");
        // This file holds two entries and the first holds one, so three in all, counted after the
        // upload.
        write(dumps + "/console2.log", "{\"line\":2},{\"line\":3}");
        assertEquals(0, (int) new DyLoadBooter(mActivity, context).bootSeldaNixCore());

        waitFor(() -> new File(dumps).list().length == 0);
        String errors = "";
        for (Object name : mFtpFiles.listNames("/console-log")) {
            assertTrue(((String) name).endsWith("-console1.log") || ((String) name).endsWith("-console2.log"));
            JSONObject report = new JSONObject(ftpFile("/console-log/" + name));
            assertEquals("1.0.0", report.getJSONObject("DyLoadBooter").getString("VersionName"));
            assertEquals(1, report.getJSONObject("Launcher").getInt("MarketCode"));
            errors += report.getJSONArray("ConnsoleError").toString();
        }
        // Splitting yields one piece more than there are matches: three entries give four pieces.
        assertEquals(3, errors.split("line").length - 1);
        assertEquals(2, mFtpFiles.listNames("/console-log").size());
        // Each uploaded dump is kept as a backup copy.
        assertEquals(2, new File(DyLoadConstantsDup.getConsoleBackupDir(context)).list().length);

        // within ten minutes of the last call, and no test market: nothing goes up
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("console_upload_timestamp", System.currentTimeMillis()).commit();
        write(dumps + "/console3.log", "{}");
        ConsoleDumpUploader.doUploadIfNeededAsync(context, false, false);
        // console3.log still leaves the dumps folder even though nothing is uploaded.
        waitFor(() -> !new File(dumps, "console3.log").exists());
        assertEquals(2, mFtpFiles.listNames("/console-log").size());
    }
}
