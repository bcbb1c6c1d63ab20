package cn.seldanix.dyload_base.multiplets;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Java crash reporter: a dump is the thread and stack trace as text, left in the breakpad crash
 * dumps dir for CrashDumpUploader.
 */
public class BreakpadDup {
    private static final String TAG = "dyload.booter";
    public enum Type { seldanix_booter }

    private static Context mContext = null;
    private static Type mType = null;
    private static boolean mHandlerSet = false;

    /**
     * Returns false and installs nothing when the dumps dir can be neither found nor made. Later
     * calls only replace the context and type, because the handler is installed once per process.
     */
    public static boolean enableCrashReporter(Context context, Type type) {
        if (DyLoadConstantsDup.getBreakpadCrashDumpsDir(context).isEmpty()) {
            return false;
        }
        mContext = context;
        mType = type;
        if (!mHandlerSet) {
            // The handler that was there before still runs after the dump is written, so the usual
            // crash handling is kept.
            final Thread.UncaughtExceptionHandler prev_handler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    processException(thread, e);
                    if (prev_handler != null) {
                        prev_handler.uncaughtException(thread, e);
                    }
                }
            });
            mHandlerSet = true;
        }
        return true;
    }

    public static void processException(Thread thread, Throwable e) {
        // Nothing is written until enableCrashReporter has succeeded once.
        if (mContext == null) {
            return;
        }
        String dump_dir = DyLoadConstantsDup.getBreakpadCrashDumpsDir(mContext);
        // The name is the type, a dash, the epoch millis and .dmp.
        File dump = new File(dump_dir, mType + "-" + System.currentTimeMillis() + ".dmp");
        try {
            PrintWriter pw = new PrintWriter(new FileWriter(dump));
            pw.println("Thread: " + thread.getName());
            e.printStackTrace(pw);
            pw.close();
        } catch (Exception excp) {
            Log.e(TAG, "Failed to write " + dump.getAbsolutePath(), excp);
        }
    }
}
