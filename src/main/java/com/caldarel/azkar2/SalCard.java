/*
 * Builds the RemoteViews for the reminder's custom notification card, looking up its layout, views
 * and button drawables by name at runtime. The background is the configured colour or DEF. Text is
 * light or dark depending on that colour's luminance, as computed by dark(). When controls are
 * requested and present, the mute and stop buttons get PendingIntents from Acts.pi. Any missing
 * required resource or failure returns null, so callers must handle a null card.
 */
package com.caldarel.azkar2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The reminder's custom notification card: the chosen colour across the
 * whole card, the title and body, and optional mute and stop buttons.
 * Returns null when the card cannot be built.
 */
public final class SalCard {

    static final int ICON = R.drawable.ic_notif;
    /**
     * Fallback background when the colour setting is zero, settings are null or loading throws.
     */
    static final int DEF = 0xFF11894D;

    static int color(Context ctx) {
        try {
            Settings st = Settings.load(ctx);
            if (st != null && st.notifColor != 0) return st.notifColor;
        } catch (Throwable ignored) { }
        return DEF;
    }

    // Relative luminance: a light band needs dark text and vice versa.
    static boolean dark(int c) {
        // Takes the red, green and blue bytes of an ARGB int; alpha is ignored.
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // Example: pure white scores 1.0 (light, dark text), black scores 0 (dark, light text),
        // and mid grey with all channels at 128 scores about 0.50, below 0.55, so it counts as
        // dark.
        return (r / 255.0) * 0.2126 + (g / 255.0) * 0.7152
            + (b / 255.0) * 0.0722 < 0.55;
    }

    /** A card with no control buttons. */
    public static RemoteViews card(Context ctx, CharSequence title,
                                   CharSequence body, PendingIntent open) {
        return card(ctx, title, body, open, false);
    }

    /** Null below API 24, when the layout or its main views are missing, or on error. */
    public static RemoteViews card(Context ctx, CharSequence title,
                                   CharSequence body, PendingIntent open,
                                   boolean controls) {
        try {
            if (Build.VERSION.SDK_INT < 24) return null;
            String pkg = ctx.getPackageName();
            Resources r = ctx.getResources();
            // getIdentifier returns 0 for a name that does not exist, which is how absent views
            // are detected.
            int lay = r.getIdentifier("salcard", "layout", pkg);
            int root = r.getIdentifier("sal_root", "id", pkg);
            int tt = r.getIdentifier("sal_title", "id", pkg);
            int bd = r.getIdentifier("sal_body", "id", pkg);
            int ico = r.getIdentifier("sal_icon", "id", pkg);
            int acc = r.getIdentifier("sal_accent", "id", pkg);
            int btns = r.getIdentifier("sal_btns", "id", pkg);
            int mute = r.getIdentifier("sal_mute", "id", pkg);
            int stop = r.getIdentifier("sal_stop", "id", pkg);
            // Layout, root, title and body are required; the icon, accent and button views are
            // optional.
            if (lay == 0 || root == 0 || tt == 0 || bd == 0) return null;

            int band = color(ctx);
            boolean d = dark(band);
            // head is the title and button colour. sub is the same tone at alpha 0xB3, about 70%
            // opacity, for the body text.
            int head = d ? 0xFFFFFFFF : 0xFF1A1A1A;
            int sub = d ? 0xB3FFFFFF : 0xB31A1A1A;

            RemoteViews rv = new RemoteViews(pkg, lay);
            rv.setInt(root, "setBackgroundColor", band);
            // The accent strip stays hidden.
            if (acc != 0)
                rv.setViewVisibility(acc, View.GONE);

            rv.setTextViewText(tt, title == null ? "" : title);
            rv.setTextViewText(bd, body == null ? "" : body);
            rv.setTextColor(tt, head);
            rv.setTextColor(bd, sub);
            if (ico != 0) rv.setImageViewResource(ico, ICON);
            // With a null open intent, tapping the card does nothing.
            if (open != null) rv.setOnClickPendingIntent(root, open);

            // Mute and stop buttons only when requested.
            if (btns != 0) {
                // The buttons show only when requested and when both views exist; otherwise the
                // whole button row is hidden.
                if (controls && mute != 0 && stop != 0) {
                    int bg = r.getIdentifier(d ? "salbtn_d" : "salbtn_l",
                        "drawable", pkg);
                    if (bg != 0) {
                        rv.setInt(mute, "setBackgroundResource", bg);
                        rv.setInt(stop, "setBackgroundResource", bg);
                    }
                    rv.setViewVisibility(btns, View.VISIBLE);
                    rv.setTextViewText(mute, "كتم");
                    rv.setTextViewText(stop, "إيقاف");
                    rv.setTextColor(mute, head);
                    rv.setTextColor(stop, head);
                    rv.setOnClickPendingIntent(mute,
                        Acts.pi(ctx, "mute", "salat", 0));
                    rv.setOnClickPendingIntent(stop,
                        Acts.pi(ctx, "stop", "salat", 0));
                } else {
                    rv.setViewVisibility(btns, View.GONE);
                }
            }
            return rv;
        } catch (Throwable t) {
            // Any failure yields null rather than a partly built card.
            return null;
        }
    }
}
