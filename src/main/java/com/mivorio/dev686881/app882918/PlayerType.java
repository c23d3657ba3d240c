package com.mivorio.dev686881.app882918;

/** How AudioService plays a track; screens keep the type the preferences give. */
public enum PlayerType {
    STREAM
}
