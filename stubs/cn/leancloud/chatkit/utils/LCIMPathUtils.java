// Stand-in for LeanCloud ChatKit's paths: audio cache and voice records under the app's cache.
package cn.leancloud.chatkit.utils;

import android.content.Context;

import java.io.File;

public class LCIMPathUtils {
    private static String path(Context context, String folder, String name) {
        File dir = new File(context.getCacheDir(), folder);
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }

    public static String getAudioCachePath(Context context, String messageId) {
        return path(context, "audio", messageId);
    }

    public static String getRecordPathByCurrentTime(Context context) {
        return path(context, "record", "record_" + System.currentTimeMillis());
    }
}
