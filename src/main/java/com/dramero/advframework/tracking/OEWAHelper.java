/*
 * Reports page views through the SpringMobileOEWA library. init creates one library instance,
 * commits a start event and keeps it in a shared static helper. trackPageViewIfActivated turns
 * each page URL into a content path with getContentPath and hands it to a new CommitTask. Pages
 * that map to no content path are not reported, and nothing is reported until init has created the
 * library instance.
 */
package com.dramero.advframework.tracking;

import android.content.Context;
import android.util.Log;

import de.spring.mobile.oewa.SpringMobileOEWA;

import java.util.HashMap;
import java.util.Map;

public class OEWAHelper {

    /**
     * Public and non-final, and null until init runs.
     */
    public static OEWAHelper singleton = null;

    SpringMobileOEWA springOewa;

    /**
     * Runs setup only once; if the constructor or the start commit throws, the helper keeps
     * whatever was already assigned, and the return value tells whether a library instance exists.
     */
    public static boolean init(Context ctx, String oewaId) {
        if (singleton == null) {
            try {
                singleton = new OEWAHelper();
                singleton.springOewa = new SpringMobileOEWA("a1-fanr", oewaId, ctx);

                // The start event is a one-entry map under the key "ac", committed right after the
                // library instance is created.
                Map<String, Object> commit = new HashMap<String, Object>();
                commit.put("ac", "spring.STARTED");
                singleton.springOewa.commit(commit);
                singleton.springOewa.setDebug(false);
            } catch (Exception e) {
                Log.e("", "problem initializing Google Analytics: " + e.getMessage());
            }
        }
        return (singleton != null && singleton.springOewa != null);
    }

    public static void trackPageViewIfActivated(String urlPath) {
        // The content path is worked out before the guard so the guard can drop untracked pages; a
        // null URL skips the lookup, which would otherwise throw on contains.
        String contentPath = urlPath != null ? getContentPath(urlPath) : null;
        if (singleton != null && singleton.springOewa != null && urlPath != null && urlPath.length() > 0 && contentPath != null) {
            Log.i("", "Content path: " + contentPath);
            // Each page view gets its own map and task, carrying only the "cp" entry.
            Map<String, Object> commit = new HashMap<String, Object>();
            commit.put("cp", contentPath);
            new CommitTask().execute(commit);
        }
    }


    // maps a page url to its OEWA content path, null if the page is not tracked
    private static String getContentPath(String urlPath) {
        String path = null;
        // Matching is by substring, and the first matching branch wins, so order matters:
        // "admin-index.html" also contains "index.html" but gets this first branch's path, and
        // "liga.html?id=3" still matches.
        if (urlPath.contains("bundeslaender.html") || urlPath.contains("liga.html") || urlPath.contains("runden.html") ||
                urlPath.contains("tabelle.html") || urlPath.contains("transfer.html") || urlPath.contains("liveticker.html") ||
                urlPath.contains("livetabelle.html") || urlPath.contains("statistik.html") || urlPath.contains("aufstellung.html") ||
                urlPath.contains("ergebnisse.html") || urlPath.contains("news.html") || urlPath.contains("newsgallery.html") ||
                urlPath.contains("teamderrunde.html") || urlPath.contains("spielvorschaugallery.html") || urlPath.contains("analyse.html") ||
                urlPath.contains("spielbericht.html") || urlPath.contains("spielerderwoche.html") || urlPath.contains("expertentipp.html") ||
                urlPath.contains("spielvorschau.html") || urlPath.contains("mannschaften.html") || urlPath.contains("officials.html") ||
                urlPath.contains("people.html") || urlPath.contains("punktesystem.html") || urlPath.contains("rundenForFoto.html") ||
                urlPath.contains("spieler.html") || urlPath.contains("stimmen.html") || urlPath.contains("admin-fazit.html") ||
                urlPath.contains("admin-index.html") || urlPath.contains("admin-info.html") || urlPath.contains("admin-karte.html") ||
                urlPath.contains("admin-spielerw.html") || urlPath.contains("admin-tor.html") || urlPath.contains("admin-vorschau.html")
                ) {
            Log.e("OEWA", "TRACK: " + urlPath);
            path = "RedCont/Sport/Fussball";
        } else if (urlPath.contains("benutzerprofil.html")) {
            Log.e("OEWA", "TRACK: " + urlPath);
            path = "Community/ForenUndChats/Service";
        } else if (urlPath.contains("fotoUploadCategory.html") || urlPath.contains("fotoUploadLigaFavorites.html") || urlPath.contains("runden_1.html") ||
                urlPath.contains("referee.html") || urlPath.contains("foto.html") || urlPath.contains("video.html") ||
                urlPath.contains("media.html") || urlPath.contains("fotogallery.html") || urlPath.contains("videogallery.html") ||
                urlPath.contains("videosuche.html") || urlPath.contains("videoclips.html")
                ) {
            Log.e("OEWA", "TRACK: " + urlPath);
            path = "Community/ForenUndChats/Sonstiges";
        } else if (urlPath.contains("index.html")) {
            Log.e("OEWA", "TRACK: " + urlPath);
            path = "RedCont/Homepage/Homepage";
        } else if (urlPath.contains("impressum.html")) {
            Log.e("OEWA", "TRACK: " + urlPath);
            path = "Service/Unternehmenskommunikation/Unternehmenskommunikation";
        } else {
            // Every other URL, including an empty one, leaves path null, so the page is not
            // tracked.
            Log.e("OEWA", "DONT TRACK: " + urlPath);
        }

        return  path;
    }

}
