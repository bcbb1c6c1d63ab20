package cn.seldanix.dyload_common.control_manager;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiver of the queries, commands and messages that the launcher and the booter exchange.
 */
public abstract class ControlManagerProcessor {
    private static final String TAG = "dyload.ctrlmgr";
    public static final int ERROR_UNPROCESSED = -2;
    public static final int ERROR_JSON = -3;

    public abstract int onQuery(int querycode, JSONObject result) throws JSONException;
    public abstract int onCommand(int cmdcode, JSONObject command) throws JSONException;
    public abstract void onMessage(int msgcode, JSONObject message) throws JSONException;

    /**
     * JSON errors from onCommand become ERROR_JSON (-3), so callers always get an int back.
     */
    public int postCommand(int cmdcode, JSONObject command) {
        try {
            return onCommand(cmdcode, command);
        } catch (JSONException e) {
            e.printStackTrace();
            return ERROR_JSON;
        }
    }

    /**
     * Logs the code and JSON and returns ERROR_UNPROCESSED (-2). Subclasses can return this for
     * codes they do not handle.
     */
    public int unprocessed(String where, int code, JSONObject json) {
        Log.w(TAG, where + ": code " + code + " is unprocessed, "
                + (json!=null?json.toString():"null"));
        return ERROR_UNPROCESSED;
    }

    public static JSONArray convArrayToJSONArray(Object[] array) {
        JSONArray jarray = new JSONArray();
        for (Object item : array) {
            jarray.put(item);
        }
        return jarray;
    }
}
