/*
 * Maps a channel name to a logo name from a sorted list read from the logos.txt asset, and builds
 * the remote URL for a logo name. resolveLogoName normalizes the name, applies the alias table,
 * passes it to nameMapper.transliterate unless an exact alias matched, then looks the result up in
 * the list. resolveChannelLogo prefers a remote custom logo from CustomLogoStore and otherwise
 * uses that lookup. The constructor loads both the name list and the custom logo map before any
 * resolve.
 */
package com.valsano.perfectplayer.logos;

import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.util.ChannelNameMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

public class LogosResolver {
    public String buildLogoUrl(String logoName) {
        if (logoName == null || logoName.length() == 0) {
            return null;
        }
        char c = logoName.charAt(0);
        String logoUrl;
        // A leading digit selects a num folder, otherwise a folder named by the first character
        // twice, e.g. "abc" gives .../aa/abc.png and "5tv" gives .../num/5tv.png.
        if (Character.isDigit(c)) {
            logoUrl = "http://multiaccessories.net/logo/num/" + logoName + ".png";
        } else {
            logoUrl = "http://multiaccessories.net/logo/" + c + c + "/" + logoName + ".png";
        }
        return logoUrl;
    }

    /**
     * Cached for the process and sorted once loaded; binarySearch in resolveLogoName depends on
     * that order.
     */
    private static ArrayList<String> logoNames = new ArrayList<String>();

    public static ArrayList<String> getLogoNames() {
        loadLogoNames();
        return logoNames;
    }

    private ChannelNameMapper nameMapper = new ChannelNameMapper();

    public LogosResolver() {
        loadLogoNames();
        CustomLogoStore.loadCustomLogos();
    }

    // Triples of {pattern, replacement, mode}: a null mode requires an exact match
    // and yields the replacement as the logo name, otherwise the pattern is
    // replaced inside the name before mapping.
    private final static String[] aliasTable = {
            "2x2", "telekanal_2x2_moskva", null,
            "amedia_1", "a_media_ru_1", null,
            "amedia_2", "a_media_ru_2", null,
            "бойцовский_клуб", "boytsovskiy_klub", null,
            "домашний", "domashniy_telekanal_ru", null,
            "крым1", "1_krim_tv_ua", null,
            "наука_20", "nauka20_ru", null,
            "перец", "peretz_tv", null,
            "психология_21", "psikhologiya_21", null,
            "пятница", "pyat_nitsa_ru", null,
            "русский_бестселлер", "russkiy_bestseller_ru", null,
            "русский_детектив", "russkiy_detektiv_ru", null,
            "русский_роман", "russkiy_roman", null,
            "сарафан_тв", "sarafan_telekanal", null,
            "союз", "soyuz_ru", null,
            "спорт", "sport_ru", null,
            "спорт1", "sport1_ru", null,
            "страна", "strana_tv", null,
            "тв3", "tv3_ru", null,
            "тв_центр_международный", "tv_centr_ru_international", null,
            "тдк", "tdk_ru", null,
            "техно_24", "techno_24_ru", null,
            "тнт", "tnt_ru", null,
            "тнт_comedy", "tnt_ru_comedy", null,
            "tv1000", "viasat_tv1000", "",
            "_+", "_plus", "",
            "нтв+", "ntv_plus", "",
            "нтв", "ntv_ru", "",
            "первый", "perviy", "",
            "техно", "techno", "",
            "юмор", "humor", ""
    };

    private String resolveLogoName(String channelName) {
        String name = null;
        if (channelName == null) {
            return name;
        }
        name = channelName;
        name = name.toLowerCase();
        // Runs of whitespace and hyphens become one underscore, then characters other than word
        // characters, plus and underscore are dropped; "TV1000 Action" becomes "tv1000_action".
        name = name.replaceAll("[\\s\\-]+", "_");
        name = name.replaceAll("[^\\w\\d+_]+", "");

        boolean aliasResolved = false;
        // Only the first matching row applies, so row order decides between overlapping keys. An
        // exact row ends mapping, e.g. "amedia_1" becomes "a_media_ru_1" untransliterated; a
        // partial row only rewrites, e.g. "tv1000_action" becomes "viasat_tv1000_action", which is
        // still transliterated.
        for (int i = 0; i < aliasTable.length; i+=3) {
            String key = aliasTable[i];
            if (aliasTable[i+2] == null && key.equals(name)) {
                aliasResolved = true;
                name = aliasTable[i+1]; // success
                break;
            }
            else if (aliasTable[i+2] != null && name.contains(key)) {
                name = name.replace(key, aliasTable[i+1]);
                break;
            }
        }

        if (!aliasResolved) {
            name = nameMapper.transliterate(name);
        }

        if (name == null) {
            return null;
        }

        // An exact hit wins; otherwise only the entry at the insertion point is tried as a prefix
        // match, e.g. "viasat_tv1000" would match a listed "viasat_tv1000_ru". An empty list gives
        // insertion point 0 and so null.
        int idx = Collections.binarySearch(logoNames, name);
        if (idx >= 0) {
            return logoNames.get(idx);
        }
        idx = -idx-1;
        if (idx < logoNames.size() && logoNames.get(idx).indexOf(name) == 0) {
            return logoNames.get(idx);
        }

        return null;
    }

    private static boolean loadLogoNames() {
        // Returns early once loaded; after a failed read the list stays empty, so each later call
        // retries the asset.
        if (logoNames.size() > 0) {
            return true;
        }
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(MainActivity.appContext.getAssets().open("logos.txt")));
            String line;
            while ((line = r.readLine()) != null) {
                logoNames.add(line);
            }
        } catch (IOException e) {
            Log.e("LogosResolver", "Error reading logos.txt assets file: " + e.getMessage());
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    Log.e("LogosResolver", "Error closing logos.txt assets file: " + e.getMessage());
                }
            }
        }
        if (logoNames.size() <= 0) {
            return false;
        }
        Collections.sort(logoNames);
        return true;
    }
    
    /**
     * A remote custom logo becomes logoName directly, and with useLocal a matchable channel also
     * gets its automatic match in resolvedLogoName, computed once while that field is null. Local
     * custom logos are not returned by getRemoteLogoName, so those channels take the automatic
     * match here.
     */
    public void resolveChannelLogo(Channel ch, boolean useLocal) {
        if (ch == null || ch.name == null) {
            return;
        }

        String logo = CustomLogoStore.getRemoteLogoName(ch.name);
        boolean logoIsCustom = !TextUtils.isEmpty(logo);
        if (logoIsCustom) {
            ch.logoName = logo;
            if (useLocal && ch.matchable && ch.resolvedLogoName == null) {
                ch.resolvedLogoName = resolveLogoName(ch.name);
            }
        }
        else {
            ch.logoName = resolveLogoName(ch.name);
        }
    }
}
