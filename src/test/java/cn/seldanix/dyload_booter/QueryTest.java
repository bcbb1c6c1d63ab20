package cn.seldanix.dyload_booter;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class QueryTest extends BooterTestBase {
    private ControlManagerProcessor mBooter;

    /**
     * Every query must return 0; get throws when no retval was set.
     */
    private Object query(int code, String name) throws Exception {
        JSONObject result = new JSONObject();
        if (name != null) {
            result.put("name", name);
        }
        assertEquals(0, mBooter.onQuery(code, result));
        return result.get("retval");
    }

    @Test
    public void answersTheLauncherAfterBoot() throws Exception {
        // Query 1508 must hand this market code back.
        setMetaData("market_code", 7);
        assertEquals(0, boot(FULL_APK));
        mBooter = SeldaNixDyLoadBooterCtrlMgr.getProcessor();

        long timestamp = (Long) query(1501, null);
        // Checking for a value above zero rules out both sides being zero.
        assertTrue(timestamp > 0 && timestamp == DyLoadConstantsDup.getLaunchTimeStamp());
        assertTrue(new File((String) query(1502, null), "SeldaNixCore.apk").isFile());
        assertTrue(new File((String) query(1503, null)).isDirectory());
        assertEquals("master", query(1504, null));
        assertEquals(new File(mActivity.getFilesDir(), "dyload_autoupdate").getAbsolutePath(), query(1505, null));
        assertEquals(finder().getApkPathToStart(), query(1506, "SeldaNixCore.apk"));
        assertEquals("full", query(1507, null));
        assertEquals(7, query(1508, null));

        // An unknown name and a missing name both fail with -1 and set no retval.
        for (JSONObject result : new JSONObject[] {new JSONObject().put("name", "NoSuch.apk"), new JSONObject()}) {
            assertEquals(-1, mBooter.onQuery(1506, result));
            assertFalse(result.has("retval"));
        }
        // Codes past 1508 and any posted command stay unprocessed.
        assertEquals(ControlManagerProcessor.ERROR_UNPROCESSED, mBooter.onQuery(1509, new JSONObject()));
        assertEquals(ControlManagerProcessor.ERROR_UNPROCESSED, mBooter.postCommand(1501, null));
    }
}
