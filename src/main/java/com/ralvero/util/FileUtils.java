package com.ralvero.util;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /**
     * Makes the folder of that name on external storage (if missing) and returns its path.
     */
    public static String createDir(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        // The result of mkdirs is not checked, so the path is returned even if the folder could
        // not be made.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
