/*
 * Builds one text block from several files in the app's files directory, each under a "=== name
 * ===" heading. The heading also marks a file as missing, empty or unreadable. part keeps at most
 * cap characters from the end of each file, and lines supplies the line counts shown in the
 * headings.
 */
package com.caldarel.azkar2;

public final class Diag {

    private Diag() {}

    static String extra(android.content.Context ctx) {
        StringBuilder m = new StringBuilder();
        try {
            m.append(part(ctx, "salat2.txt", 1200));
            m.append(part(ctx, "crash.txt.old", 500));
            m.append(part(ctx, "crash.old.txt", 500));
            m.append(part(ctx, "diag.txt.old", 300));
        } catch (Throwable t) {
        }
        return m.toString();
    }

    static int lines(String s) {
        // Counts newlines plus one, so "a\nb" is 2 lines and a trailing newline adds an empty last
        // line.
        int n = 1;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\n') n++;
        return n;
    }

    static String part(android.content.Context ctx, String name, int cap) {
        try {
            java.io.File f = new java.io.File(ctx.getFilesDir(), name);
            if (!f.exists()) return "\n\n=== " + name + " === (missing)\n";
            String s = Sal.read(f);
            if (s == null || s.length() == 0) return "\n\n=== " + name + " === (empty)\n";
            int total = lines(s);
            String head = "\n\n=== " + name + " (" + total + " lines, " + s.length() + " chars) ===\n";
            if (s.length() <= cap) return head + s;
            // keep the tail: the newest lines are the interesting ones
            int cut = s.length() - cap;
            // Moves forward to the next line start. For example, 2000 characters with cap 1200
            // gives cut 800, and a newline at 812 keeps the last 1187 characters. With no newline
            // after cut, the text from cut is kept.
            int nl = s.indexOf('\n', cut);
            String t = s.substring(nl >= 0 ? nl + 1 : cut);
            return head + "(last " + lines(t) + " of " + total + " lines)\n" + t;
        } catch (Throwable t) {
            return "\n\n=== " + name + " === (unreadable)\n";
        }
    }
}
