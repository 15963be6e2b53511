/*
 * Base for native plugins that each answer one Flutter method channel. A subclass passes its
 * registry key to the constructor and names its channel in getChannelName. register must run
 * before channel or activity are used, as both stay null until then.
 */
package com.tortatia.kekexili.plugin;

import android.app.Activity;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public abstract class ChannelPlugin implements MethodChannel.MethodCallHandler {
    protected MethodChannel channel;

    protected Activity activity;

    protected PluginRegistry.Registrar registrar;

    private String channelName;

    protected ChannelPlugin(String channelName) {
        this.channelName = channelName;
    }


    public void register(PluginRegistry pluginRegistry) {
        registrar = pluginRegistry.registrarFor(channelName);
        channel = new MethodChannel(registrar.messenger(), getChannelName());
        channel.setMethodCallHandler(this);
        this.activity = registrar.activity();
    }


    public MethodChannel getChannel() {
        return channel;
    }

    public abstract String getChannelName();
}
