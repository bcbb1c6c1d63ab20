package cn.seldanix.dyload_booter.UserLog;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * encapsulate user action log interface
 *
 */
public class DyLoadUserLog {
    private static final String TAG = "dyload.booter";
    private static String mNewLogUrl = "https://stats.example/action/";
    public static int USER_ACTION_BOOT_ERROR = 51;

    /***
     * pack a boot error user log and send it to server
     */
    public static void packUserLogMessage(final Context context, String user_log) {
        int action = USER_ACTION_BOOT_ERROR;

        // The server receives a one-element JSON array. Fields that are not collected are sent as
        // empty strings or 0.
        JSONObject loginfo = new JSONObject();
        JSONArray logarray = new JSONArray();
        try {
            loginfo.put("action", action);
            loginfo.put("uuid", (new DeviceUuidFactory(context)).getDeviceUuid());
            loginfo.put("device_type", 0);
            loginfo.put("device_id", getRealDeviceName(context));
            loginfo.put("version", DyLoadConstantsDup.getSeldaNixCoreVerName(context));
            loginfo.put("host_app_version", DyLoadConstantsDup.getSeldaNixLauncherVerName(context));
            loginfo.put("user_input_content", user_log);
            loginfo.put("account_name", "");
            loginfo.put("ip", "");
            loginfo.put("time", "");
            loginfo.put("url", "");
            loginfo.put("title", "");
            loginfo.put("stay_duration", 0);
            loginfo.put("mac", "");
            logarray.put(loginfo);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error nothing is sent.
            return;
        }

        final String str = logarray.toString();
        String newLogUrl = null;
        try {
            // Request URL form: base + action + ".jpg?data=" + URL-encoded JSON, e.g.
            // ".../action/51.jpg?data=%5B%7B...".
            newLogUrl = mNewLogUrl + String.valueOf(action) + ".jpg" + "?data=" +
                    URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sendLog(newLogUrl);
    }

    /**
     * Each call starts its own thread and issues one GET. The response body is read in full only
     * to log it.
     */
    private static void sendLog(final String url) {
        // Send the log URL on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    URL sourceUrl = new URL(url);
                    URLConnection conn = sourceUrl.openConnection();
                    inputStream = conn.getInputStream();
                    StringBuffer response = new StringBuffer();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String temp;
                    while ((temp = reader.readLine()) != null) {
                        response.append(temp);
                    }
                    Log.i(TAG, "sendLog, reutrn:" + response.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private static String getRealDeviceName(Context ctx) {
        // Fields are joined with '-' and include Build.ID, unlike the bracketed form used for
        // crash dump names.
        String full_name = android.os.Build.MANUFACTURER + "-" +
                android.os.Build.MODEL + "-" +
                android.os.Build.BRAND + "-" +
                android.os.Build.PRODUCT + "-" +
                android.os.Build.DEVICE + "-" +
                android.os.Build.ID;
        return full_name;
    }

}
