package com.ralvero.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

public class CommonUtils {

    /**
     * Characters that break a path on the JS side: quotes and the backslash end or escape a JS
     * string, control characters, '%', '#' and '?' break it as a file URI.
     */
    private static final Pattern SPECIAL = Pattern.compile("[\\p{Cntrl}\"'`\\\\%#?]");

    public static boolean isSpecialChar(String path) {
        // A null path counts as special, so callers reject a missing path as well.
        return path == null || SPECIAL.matcher(path).find();
    }

    /**
     * The file's size in bytes; 0 for a missing file.
     */
    public static long getFileSize(String path) {
        // File.length() is 0 for a missing or unreadable file and unspecified for a directory.
        return path == null ? 0 : new File(path).length();
    }

    /**
     * Writes the bitmap as a JPEG into dir/name (making dir) and returns the file.
     */
    public static File convertBitmapToFile(Bitmap bitmap, String dir, String name) throws IOException {
        File folder = new File(dir);
        // mkdirs fails when a plain file already has that name. That is treated as an error here.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot make " + dir);
        }
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 out of 100. A false return means nothing usable was written.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot write " + file);
            }
        }
        return file;
    }
}
