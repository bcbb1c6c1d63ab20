package cn.seldanix.dyload_booter;

import android.content.Intent;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_booter.BaseInfo.DyLoadBaseInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BootTest extends BooterTestBase {
    private static final String CORE_APK = "target/assets/dyload/SeldaNixCore.apk";

    @Test
    public void firstBootExtractsPackagesAndStartsCore() throws Exception {
        assertEquals(0, boot(FULL_APK));

        // mCommands is a LinkedHashMap, so the keys keep the order the booter sent them: 4002,
        // then 4004.
        assertEquals(Arrays.asList(4002, 4004), new ArrayList<>(mCommands.keySet()));
        assertEquals(3, mCommands.get(4004).getJSONArray("prompt_list").length());
        assertEquals(10.0, mCommands.get(4004).getDouble("estimated_time"), 0);
        assertEquals("[5000,10000]", mCommands.get(4004).getJSONArray("spare_msec_range").toString());

        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("cn.seldanix.core", started.getStringExtra("extra.package"));
        assertEquals(finder().getApkPathToStart(), started.getStringExtra("extra.dex.path"));
        assertTrue(new File(started.getStringExtra("extra.dex.path")).isFile());
        assertEquals(finder().getContentLibPath(), started.getStringExtra("extra.content.solib.path"));
        assertEquals("kept", started.getStringExtra("launcher.extra"));
        assertTrue(mHttpRequests.isEmpty());
    }

    @Test
    public void laterBootKeepsPackagesAndTakesDiffUpgradedOne() throws Exception {
        boot(FULL_APK);
        File core = new File(finder().getApkPathToStart());
        // A fixed mtime shows whether the next boot rewrote the file.
        core.setLastModified(1000);
        assertEquals(0, boot(FULL_APK));
        assertEquals(1000, core.lastModified());

        // the core left an upgraded package (here the booter APK) in the auto-update cache dir
        File upgraded = new File(DyLoadBaseInfo.getInstance().getAutoUpdateCacheDir(), core.getName());
        // After the boot the core must have the copied file's length and the cache entry must be
        // gone, which shows it was moved in.
        Files.copy(Paths.get(BARE_APK), upgraded.toPath());
        assertEquals(0, boot(FULL_APK));
        assertTrue(!upgraded.exists());
        assertEquals(new File(BARE_APK).length(), core.length());
    }

    @Test
    public void marketCode1212ResetsEveryBoot() throws Exception {
        setMetaData("market_code", 1212);
        boot(FULL_APK);
        File core = new File(finder().getApkPathToStart());
        core.setLastModified(1000);
        assertEquals(0, boot(FULL_APK));
        // With market code 1212 the packages are extracted again on every boot, so the mtime
        // changes.
        assertNotEquals(1000, core.lastModified());
    }

    @Test
    public void packagesMissingFromAssetsAreDownloaded() throws Exception {
        mHttpFiles.put("/dyload/SeldaNixCore.apk", Files.readAllBytes(Paths.get(CORE_APK)));
        // The bare APK bundles no dyload packages, so the core has to come from the HTTP server.
        assertEquals(0, boot(BARE_APK));
        assertEquals("/dyload/SeldaNixCore.apk", mHttpRequests.get(0).getPath());
        assertEquals("cn.seldanix.core", shadowOf(mActivity).getNextStartedActivity().getStringExtra("extra.package"));
    }

    @Test
    public void refusedSplashFailsTheBoot() throws Exception {
        mRefusedCommand = 4002;
        // A refused 4002 command makes the boot return -1028 and start no activity.
        assertEquals(DyLoadConstantsDup.getBooterError(-28), (int) boot(FULL_APK));
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());
    }
}
