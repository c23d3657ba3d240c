package com.mivorio.dev686881.app882918;

import android.text.Html;

/**
 * The status a stream's server reports on its status page (7.html), whose text is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title";
 * the song title may itself hold commas.
 */
final class ItemData extends StreamStatus {

    /** @throws IllegalArgumentException when the page is not a status page */
    ItemData(String page) {
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 6)
            throw new IllegalArgumentException("Not a status page");
        currentListeners = Integer.parseInt(values[0].trim());
        status = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        if (values.length > 6)
            songTitle = values[6];
    }
}
