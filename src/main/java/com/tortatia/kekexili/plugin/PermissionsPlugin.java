/*
 * Bridges a Flutter method channel to Android runtime permissions. A check replies at once. A
 * request for a permission not yet held keeps the channel result in pendingResult and answers it
 * when the activity's permission callback arrives with this plugin's request code. The listener is
 * added at registration, so requests only resolve after register has run.
 */
package com.tortatia.kekexili.plugin;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Answers the simple_permissions Dart package: checkPermission and requestPermission of one
 * Android permission name, each replying whether it is granted.
 */
public class PermissionsPlugin extends ChannelPlugin implements PluginRegistry.RequestPermissionsResultListener {

    /**
     * Tags this plugin's prompts so that results for other request codes are left to other
     * listeners.
     */
    private static final int REQUEST_CODE = 120;

    /**
     * Only one outstanding request is kept; it is cleared once answered.
     */
    private MethodChannel.Result pendingResult;

    public PermissionsPlugin(String pluginName) {
        super(pluginName);
    }

    @Override
    public String getChannelName() {
        return "simple_permissions";
    }

    @Override
    public void register(PluginRegistry registry) {
        super.register(registry);
        registrar.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String permission = call.argument("permission");
        switch (call.method) {
            case "checkPermission":
                result.success(isGranted(permission));
                break;
            case "requestPermission":
                if (isGranted(permission)) {
                    result.success(true);
                } else {
                    pendingResult = result;
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
                }
                break;
            default:
                result.notImplemented();
        }
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returning false tells the registry that this listener did not consume the result.
        if (requestCode != REQUEST_CODE || pendingResult == null) {
            return false;
        }
        // An empty grantResults, as for an interrupted prompt, counts as denied.
        pendingResult.success(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        pendingResult = null;
        return true;
    }
}
