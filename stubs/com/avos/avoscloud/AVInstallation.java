// Stand-in for LeanCloud's push installation (the push service can't be had): the current
// installation keeps its fields; saveInBackground stores a copy of them as the saved record, gives
// the installation its objectId and calls back on the main thread.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AVInstallation {
    private static final AVInstallation current = new AVInstallation();

    private final Map<String, Object> fields = new HashMap<>();
    private Map<String, Object> saved = new HashMap<>();
    private String objectId;

    public static AVInstallation getCurrentInstallation() {
        return current;
    }

    public synchronized void put(String key, Object value) {
        fields.put(key, value);
    }

    public synchronized void remove(String key) {
        fields.remove(key);
    }

    /** The field as last saved. */
    public synchronized Object get(String key) {
        // Puts made since the last saveInBackground are not seen here, unlike LeanCloud's
        // AVObject, whose get returns a value as soon as it is put.
        return saved.get(key);
    }

    public synchronized String getObjectId() {
        return objectId;
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        synchronized (this) {
            saved = new HashMap<>(fields);
            if (objectId == null) {
                objectId = UUID.randomUUID().toString();
            }
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.done(null));
        }
    }
}
