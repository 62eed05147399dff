package com.serenegiant.media;

/**
 * Video encoder settings handed to BaseVideoEncoder.createEncoder; its callers use the defaults.
 */
public class VideoConfig {
}
