// Stand-in for LeanCloud ChatKit's log helper.
package cn.leancloud.chatkit.utils;

import android.util.Log;

public class LCIMLogUtils {
    public static void logException(Throwable e) {
        Log.e("LCIM", "exception", e);
    }
}
