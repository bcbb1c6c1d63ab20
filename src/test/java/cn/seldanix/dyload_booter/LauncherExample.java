package cn.seldanix.dyload_booter;

import android.app.Activity;
import android.content.Intent;

import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;
import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The start: does what the launcher does with the booter APK that the build makes. */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {
    @Test
    public void main() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Commands from the booter are printed and accepted with 0; queries are left unprocessed.
        SeldaNixLauncherCtrlMgr.setProcessor(new ControlManagerProcessor() {
            public int onQuery(int code, JSONObject result) {return unprocessed("launcher", code, result);}
            public int onCommand(int code, JSONObject command) {
                System.out.println("launcher got command " + code + " " + command);
                return 0;
            }
            public void onMessage(int code, JSONObject message) {}
        });

        // Needs the APK built at target/dyload-booter.ap_, relative to the working directory.
        DyLoadContext context = new DyLoadContext(activity, new File("target/dyload-booter.ap_").getAbsolutePath());
        int ret = new DyLoadBooter(activity, context).bootSeldaNixCore();
        System.out.println("bootSeldaNixCore() = " + ret);
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("started core intent: " + started + " " + started.getExtras());

        ControlManagerProcessor booter = SeldaNixDyLoadBooterCtrlMgr.getProcessor();
        // The booter answers query codes 1501 to 1508; 1506 reads the name, and each answer comes
        // back in retval.
        for (int code = 1501; code <= 1508; code++) {
            JSONObject result = new JSONObject().put("name", "SeldaNixCore.apk");
            int qret = booter.onQuery(code, result);
            System.out.println("query " + code + " = " + qret + " " + result.opt("retval"));
        }
    }
}
