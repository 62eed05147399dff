package io.flutter.plugins;

import app.rtmp.RtmpPublisherPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin list, which a Flutter build normally generates. FlutterActivity calls
 * registerWith by reflection.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        // Each call adds a new plugin instance to the engine.
        flutterEngine.addPlugin(new RtmpPublisherPlugin());
    }
}
