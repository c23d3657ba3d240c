/*
 * Sends a successful item load to the owner's showTrackInfo, together with the item captured at
 * construction. On error it stores the returned HTML in owner.lastBadHtml only for type codes -1
 * and -3 and ignores every other code.
 */
package com.mivorio.dev686881.app882918;

final class Audio456030ItemLoadListener implements TaskCallback.ItemLoadListener {

    final Audio456030 owner;
    final AudioItem item;

    Audio456030ItemLoadListener(Audio456030 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onItemLoaded(ItemData itemData) {
        owner.showTrackInfo(item, itemData);
    }

    @Override
    public void onError(String badHtml, int type) {
        switch (type) {
            case -3:
            case -1:
                owner.lastBadHtml = badHtml;
                break;
        }
    }

}
