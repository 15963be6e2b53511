// Stand-in for LeanCloud ChatKit's notification tags: the conversations on screen, whose messages
// need no notification.
package cn.leancloud.chatkit.utils;

import java.util.HashSet;
import java.util.Set;

public class LCIMNotificationUtils {
    private static final Set<String> tags = new HashSet<>();

    public static synchronized void addTag(String tag) {
        tags.add(tag);
    }

    public static synchronized void removeTag(String tag) {
        tags.remove(tag);
    }
}
