/*
 * The error log: each call appends one time-stamped line to diag.txt in the files folder. Past
 * CAP bytes the file rolls over to diag.txt.old, which Diag.extra reads. It never throws.
 */
package com.caldarel.azkar2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Err {

    static final long CAP = 20000;

    private Err() {}

    static void log(Context c, String tag, String text) {
        log(c, tag + ": " + text);
    }

    static void log(Context c, String line) {
        try {
            File f = new File(c.getFilesDir(), "diag.txt");
            if (f.length() > CAP) f.renameTo(new File(c.getFilesDir(), "diag.txt.old"));
            try (FileOutputStream o = new FileOutputStream(f, true)) {
                o.write((new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date())
                    + " " + line + "\n").getBytes("UTF-8"));
            }
        } catch (Throwable ignored) {}
    }
}
