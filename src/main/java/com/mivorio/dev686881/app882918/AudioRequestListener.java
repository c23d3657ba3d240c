package com.mivorio.dev686881.app882918;

/**
 * Ties a StreamStatusTask result to one AudioItem. Error codes other than -3 and -1 leave
 * lastBadHtml unchanged.
 */
final class AudioRequestListener implements TaskCallback.ItemLoadListener {
    final Audio456066 activity;
    final AudioItem item;

    AudioRequestListener(Audio456066 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(ItemData response) {
        activity.showTrackInfo(item, response);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only these error codes keep their message
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = errorMessage;
                break;
        }
    }
}
