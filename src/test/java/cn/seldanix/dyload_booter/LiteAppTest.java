package cn.seldanix.dyload_booter;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** An old device (SDK 19, below the normal 21) with the default chromium level 49. */
public class LiteAppTest extends BooterTestBase {
    private static final String LITE = "cn.seldanix.lite";
    private final int mSdk = Build.VERSION.SDK_INT;

    @Before
    public void oldDevice() {ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);}

    @After
    public void restoreDevice() {ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", mSdk);}

    /** What the system installer does. */
    private void installLite() {
        // The lite app gets a MAIN/LAUNCHER activity, so a launch intent for its package resolves.
        ShadowPackageManager pm = shadowOf(mActivity.getPackageManager());
        PackageInfo lite = new PackageInfo();
        lite.packageName = LITE;
        pm.installPackage(lite);
        ComponentName main = new ComponentName(LITE, LITE + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void installedLiteAppStartsInPlaceOfCore() throws Exception {
        installLite();
        assertEquals(0, boot(FULL_APK));
        // The launcher gets only command 4001.
        assertEquals(Arrays.asList(4001), new ArrayList<>(mCommands.keySet()));
        assertEquals(LITE, shadowOf(mActivity).getNextStartedActivity().getComponent().getPackageName());
        // The core is not started as well.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void missingLiteAppIsDownloadedInstalledAndStarted() throws Exception {
        mHttpFiles.put("/dyload/SeldaNixLite.apk", "lite apk".getBytes());
        // Acts as the user finishing the install: it polls every 50 ms, for about five seconds at
        // most, until the installer intent has been started, then adds the package.
        Thread installer = new Thread(() -> {
            for (int i = 0; i < 100 && shadowOf(mActivity).peekNextStartedActivity() == null; i++) {
                // If interrupted, it leaves without installing.
                try {Thread.sleep(50);} catch (InterruptedException e) {return;}
            }
            installLite();
        });
        installer.start();
        assertEquals(0, boot(FULL_APK));

        // The first HTTP request is the download of the lite APK.
        assertEquals("/dyload/SeldaNixLite.apk", mHttpRequests.get(0).getPath());
        assertEquals(Arrays.asList(4001), new ArrayList<>(mCommands.keySet()));
        // started ones come back newest first: the lite app, the installer, and no core
        assertEquals(LITE, shadowOf(mActivity).getNextStartedActivity().getComponent().getPackageName());
        Intent install = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // A dialog shown during the download must be closed again by the time the boot returns.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedLiteDownloadFailsTheBoot() throws Exception {
        // Nothing is served at the lite APK path, so the download fails with booter error -31.
        assertEquals(DyLoadConstantsDup.getBooterError(-31), (int) boot(FULL_APK));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void lowChromiumLevelNeedsNoLiteApp() throws Exception {
        // At chromium level 39, the core starts directly with its package in extra.package.
        setMetaData("chromium_level", 39);
        assertEquals(0, boot(FULL_APK));
        assertEquals("cn.seldanix.core", shadowOf(mActivity).getNextStartedActivity().getStringExtra("extra.package"));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }
}
