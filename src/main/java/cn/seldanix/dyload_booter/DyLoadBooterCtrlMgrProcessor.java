/*
 * Answers control manager queries with booter state. onQuery looks up the static DyLoadBooter and
 * writes the requested value under "retval" in the caller's result object. Each known query code
 * maps to one value: the launch time stamp, a package finder path, or a base info field. Unknown
 * codes, along with every command and message, go to the base class's unprocessed. The processor
 * is registered during bootSeldaNixCore, after a booter has been constructed.
 */
package cn.seldanix.dyload_booter;

import android.util.Log;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public class DyLoadBooterCtrlMgrProcessor extends ControlManagerProcessor {
    private static final String TAG = "dyload.booter";

    @Override
    public int onQuery(int querycode, JSONObject result) throws JSONException {
        Log.d(TAG, "DyLoadBooterCtrlMgrProcessor.onQuery(" + querycode +", "
                +(result!=null?result.toString():"null")+")");

        int ret = 0;
        DyLoadBooter dyload_booter = DyLoadBooter.getDyLoadBooter();
        switch (querycode)
        {
            // Code 1501 needs no booter instance, while the other known codes dereference it.
            case 1501:
                result.put("retval", DyLoadConstantsDup.getLaunchTimeStamp());
                break;
            case 1502:
                String inter_path = dyload_booter.getDyLoadPackageFinder().getDyLoadInternalPath();
                result.put("retval", inter_path);
                break;
            case 1503:
                String opti_path = dyload_booter.getDyLoadPackageFinder().getDyLoadOptimizedPath();
                result.put("retval", opti_path);
                break;
            case 1504:
                String branch_name = dyload_booter.getDyLoadBaseInfo().getBranchName();
                result.put("retval", branch_name);
                break;
            case 1505:
                String cache_dir = dyload_booter.getDyLoadBaseInfo().getAutoUpdateCacheDir();
                result.put("retval", cache_dir);
                break;
            // Here result is also the input: its "name" field selects the package and stays in
            // place, while "retval" is added with the absolute path.
            case 1506:
                String pkgname = result.optString("name", null);
                if(pkgname == null)
                {
                    Log.e(TAG, "DyLoadBooterCtrlMgrProcessor.onQuery(" + querycode + ") failed. Invalid input");
                    ret = -1;
                    break;
                }

                String absname = null;
                try {
                    absname = dyload_booter.getDyLoadPackageFinder().getPkgAbsPath(pkgname);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // A lookup exception and a null path both give -1, with no "retval" set.
                if(absname == null)
                {
                    ret = -1;
                    break;
                }

                result.put("retval", absname);
                break;
            case 1507:
                String pkgtype = dyload_booter.getDyLoadBaseInfo().getPackageType();
                result.put("retval", pkgtype);
                break;
            case 1508:
                int marketcode = dyload_booter.getDyLoadBaseInfo().getMarketCode();
                result.put("retval", marketcode);
                break;
            // Any code outside 1501 to 1508 is passed to the base class.
            default:
                ret = unprocessed("DyLoadBooterCtrlMgrProcessor.onQuery", querycode, result);
                break;
        }

        Log.d(TAG, "DyLoadBooterCtrlMgrProcessor.onQuery() ret: " + ret
                +", result:" +(result!=null?result.toString():"null"));
        return ret;
    }

    @Override
    public int onCommand(int cmdcode, JSONObject command) throws JSONException {
        Log.d(TAG, "DyLoadBooterCtrlMgrProcessor.onCommand(" + cmdcode +", "
                +(command!=null?command.toString():"null")+")");

        int ret = unprocessed("DyLoadBooterCtrlMgrProcessor.onCommand", cmdcode, command);

        Log.d(TAG, "DyLoadBooterCtrlMgrProcessor.onCommand()"
                +" result:" +(command!=null?command.toString():"null") );
        return ret;
    }

    @Override
    public void onMessage(int msgcode, JSONObject message) throws JSONException {
        Log.d(TAG, "DyLoadBooterCtrlMgrProcessor.onMessage(" + msgcode +", "
                +(message!=null?message.toString():"null")+")");

        unprocessed("DyLoadBooterCtrlMgrProcessor.onMessage", msgcode, message);

        Log.d(TAG, "DyLoadBooterCtrlMgrProcessor.onMessage()"
                +" result:" +(message!=null?message.toString():"null") );
    }
}
