package com.mivorio.dev686881.app882918;

/**
 * The listeners of the lookups that load an item from a server.
 */
interface TaskCallback {

    /**
     * Receives a stream status lookup's answer on the main thread. A failed lookup reports
     * onError first, then onItemLoaded(null).
     */
    interface ItemLoadListener {
        void onItemLoaded(ItemData itemData);

        /**
         * @param code -1: the server's page is no status page; -2: no answer; -3: the server
         *     answered with an HTTP error.
         * @param badHtml for -1 and -3, the stream whose status page (7.html) is bad, which the
         *     screens keep so they don't ask for it again; for -2, the error's text.
         */
        void onError(String badHtml, int code);
    }
}
