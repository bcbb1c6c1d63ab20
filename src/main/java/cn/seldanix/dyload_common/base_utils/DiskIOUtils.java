package cn.seldanix.dyload_common.base_utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskIOUtils {
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public static void copy(String src_path, String dst_path) throws IOException {
        copy(new FileInputStream(src_path), dst_path);
    }

    /** Writes the stream into dst_path and closes it. */
    public static void copy(InputStream is, String dst_path) throws IOException {
        OutputStream os = null;
        try {
            os = new FileOutputStream(dst_path);
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at the end of the stream, and never 0 with a non-empty buffer, so
            // the loop ends only at the end.
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        } finally {
            // The input is closed even when opening the output fails.
            is.close();
            if (os != null) {
                os.close();
            }
        }
    }

    public static boolean renameFile(String src_path, String dst_path) {
        // This is the plain File.renameTo result, which is false for example when source and
        // target are on different file systems.
        return new File(src_path).renameTo(new File(dst_path));
    }

    public static boolean deleteFileOrDir(String path) {
        File file = new File(path);
        // listFiles is null for a plain file or a missing path, so those go straight to delete.
        // The result covers only the top path.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDir(child.getAbsolutePath());
            }
        }
        return file.delete();
    }
}
