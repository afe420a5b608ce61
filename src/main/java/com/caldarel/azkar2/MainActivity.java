/*
 * The launcher screen and the target of every notification's tap. Opened with the "open" extra
 * that Noti.open puts on the azkar notifications (morn, eve or post), it shows that azkar list;
 * otherwise it shows today's five prayer times. onCreate arms all alarms through Sched.all and,
 * from API 33, asks for the notification permission. The static members locate the sound files
 * that the services play.
 */
package com.caldarel.azkar2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class MainActivity extends Activity {

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        TextView title = findViewById(R.id.main_title), body = findViewById(R.id.main_body);
        String open = getIntent().getStringExtra("open");
        if (open != null) {
            boolean morn = "morn".equals(open), eve = "eve".equals(open);
            title.setText(morn ? NotiStrings.CH_AKMORN : eve ? NotiStrings.CH_AKEVE : NotiStrings.CH_AKPOST);
            body.setText(String.join("\n\n", getResources().getStringArray(
                morn ? R.array.azkar_morn : eve ? R.array.azkar_eve : R.array.azkar_post)));
        } else {
            title.setText(R.string.app_name);
            Calendar d = Calendar.getInstance();
            long[] t = Calc.times(Settings.load(this), d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1,
                d.get(Calendar.DAY_OF_MONTH));
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < 5; k++)
                sb.append(AdhanService.NAMES[k]).append("  ").append(Sal.clock(t[Sched.IDX[k]])).append('\n');
            body.setText(sb.toString().trim());
        }
        Sched.all(this);
        if (Build.VERSION.SDK_INT >= 33 && state == null
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
    }

    /** Where the downloaded muezzin with this "ia:" id is kept. */
    static File mzFile(Context c, String id) {
        return new File(c.getFilesDir(), "mz_" + id.replace(':', '_'));
    }

    static boolean online(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetwork() != null;
    }

    /** The user's own adhan recording for prayer idx, beside custom_pre and custom_remind. */
    static File adhanFile(Context c, int idx) {
        return new File(c.getFilesDir(), "custom_adhan" + idx);
    }

    /** The bundled clip audio/NAME.mp3, else audio/NAME.ogg. */
    static AssetFileDescriptor openAsset(Context c, String name) throws IOException {
        try { return c.getAssets().openFd("audio/" + name + ".mp3"); }
        catch (IOException e) { return c.getAssets().openFd("audio/" + name + ".ogg"); }
    }

    /** Adhan and reminder clips are bundled alike. */
    static AssetFileDescriptor openAdhan(Context c, String sound, boolean adhan) throws IOException {
        return openAsset(c, sound);
    }
}
