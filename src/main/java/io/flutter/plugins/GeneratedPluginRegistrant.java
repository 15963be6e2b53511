/*
 * Keeps the registerWith entry point but registers nothing, leaving the registry untouched.
 */
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Generated file. The app has no pub plugin beyond those GeneratedPluginRegistrant2 registers, so
 * none is registered here.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
    }
}
