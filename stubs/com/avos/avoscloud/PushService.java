// Stand-in for LeanCloud's PushService: keeps the activity that pushes without a target of their
// own open.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

public class PushService {
    private static Class<? extends Activity> defaultPushCallback;

    public static synchronized void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        defaultPushCallback = cls;
    }

    public static synchronized Class<? extends Activity> getDefaultPushCallback() {
        return defaultPushCallback;
    }
}
