/*
 * Registers the app's own channel plugins with a Flutter plugin registry, once per registry.
 * hasRegistered claims a registrar under this class's name as a marker, so any later call for the
 * same registry finds it and returns without registering again.
 */
package com.tortatia.kekexili.plugin;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant2 {
    public static void registerWith(PluginRegistry pluginRegistry) {
        if (hasRegistered(pluginRegistry)) {
            return;
        }

        new ChatKitPlugin("com.tortatia.ChatPlugin").register(pluginRegistry);
        new PermissionsPlugin("com.ethras.simplepermissions.SimplePermissionsPlugin").register(pluginRegistry);
        WebviewPlugin.getInstance().register(pluginRegistry);
        StickyNotificationPlugin.getInstance().register(pluginRegistry);
    }

    private static boolean hasRegistered(PluginRegistry pluginRegistry) {
        String pluginName = GeneratedPluginRegistrant2.class.getCanonicalName();
        if (pluginRegistry.hasPlugin(pluginName)) {
            return true;
        }
        pluginRegistry.registrarFor(pluginName);
        return false;
    }
}
