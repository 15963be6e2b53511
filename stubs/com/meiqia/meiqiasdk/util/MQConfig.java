// Stand-in for the Meiqia SDK's MQConfig (a customer-service service; no server here checks the
// app key): init answers onSuccess on the main thread.
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meiqia.core.callback.OnInitCallback;

public class MQConfig {
    public static void init(Context context, String appKey, final OnInitCallback callback) {
        // This never fails, unlike Meiqia's init, which its server checks.
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(appKey));
    }
}
