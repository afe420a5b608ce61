/*
 * Holds the app's user settings as public fields with built-in defaults, and rebuilds them from a
 * JSON string kept in shared preferences. load starts from a fresh default object and overwrites
 * each field present in the JSON, so missing keys keep their defaults and a malformed string still
 * returns an object instead of throwing.
 */
package com.caldarel.azkar2;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class Settings {
    public double lat=31.0409, lon=31.3785;
    public String method = "egas", dst = "auto";
    public boolean adhanOn=true, preOn=true, salatOn=false, fajrQuiet=false;
    public boolean akPost=false, akMorn=false, akEve=false;
    public int akPostMin=10, akMornMin=20, akEveMin=20;
    public int preMin=5, salatMin=10, volume=100, avolume=100, svolume=100, notifColor;
    public String[] muez = {"mulla","mulla","mulla","mulla","mulla"};
    public String salatSound = "salat_badr";
    public String preSound = "ila_salati";
    public boolean qOn=true; public int qFrom=20, qTo=7;

    // map old short muezzin keys to their current names
    static String fix(String k){
        // Any other key, including a current name, comes back unchanged, so running fix on an
        // already converted value does nothing.
        switch (k){
            case "a1": return "nafees"; case "a2": return "ozcan"; case "a6": return "mulla";
            case "a7": return "afasy";  case "a9": return "afasy2"; case "a4": return "afasy3";
        }
        return k;
    }

    public static Settings load(Context ctx){
        Settings s = new Settings();
        try {
            SharedPreferences p = ctx.getSharedPreferences("az", Context.MODE_PRIVATE);
            String j = p.getString("s", "");
            // An empty string means nothing has been saved yet, so the defaults are returned
            // untouched.
            if (j.length() == 0) return s;
            JSONObject o = new JSONObject(j);
            s.lat = o.optDouble("lat", s.lat); s.lon = o.optDouble("lon", s.lon);
            s.method = o.optString("method", s.method); s.dst = o.optString("dst", s.dst);
            s.adhanOn = o.optBoolean("adhanOn", true);
            s.preOn = o.optBoolean("preOn", true);
            s.salatOn = o.optBoolean("salatOn", false);
            s.qOn = o.optBoolean("qOn", true); s.qFrom = o.optInt("qFrom", 20); s.qTo = o.optInt("qTo", 7);
            s.fajrQuiet = o.optBoolean("fajrQuiet", false);
            s.akPost = o.optBoolean("akPost", false); s.akMorn = o.optBoolean("akMorn", false); s.akEve = o.optBoolean("akEve", false);
            // Minute counts are clamped to at least 1, so a stored 0 or negative value becomes 1.
            s.akPostMin = Math.max(1, o.optInt("akPostMin", 10));
            s.akMornMin = Math.max(1, o.optInt("akMornMin", 20));
            s.akEveMin  = Math.max(1, o.optInt("akEveMin", 20));
            s.preMin = o.optInt("preMin", 5); s.salatMin = Math.max(1, o.optInt("salatMin", 10));
            // Each volume falls back to the one before it, so a store holding only volume 60
            // yields 60 for all three.
            s.volume = o.optInt("volume", 100); s.avolume = o.optInt("avolume", s.volume); s.svolume = o.optInt("svolume", s.avolume);
            s.notifColor = o.optInt("ncolor", 0xFF11894D);
            s.salatSound = o.optString("salatSound", s.salatSound);
            if (s.salatSound.equals("tts") || s.salatSound.equals("tone")) s.salatSound = "salat_badr"; // tts and tone fall back to the default sound
            s.preSound = o.optString("preSound", "ila_salati");
            if (s.preSound.equals("tts") || s.preSound.equals("tone")) s.preSound = "ila_salati";
            JSONArray ma = o.optJSONArray("muez");
            // Copies at most five entries, and a shorter array leaves the remaining slots as
            // "mulla". Each entry goes through fix, so "a1" becomes "nafees".
            if (ma != null) for (int i=0;i<5 && i<ma.length();i++) s.muez[i] = fix(ma.optString(i,"mulla"));
        } catch (Exception ignored) {}
        return s;
    }
}
