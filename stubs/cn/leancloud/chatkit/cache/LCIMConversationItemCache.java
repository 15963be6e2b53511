// Stand-in for LeanCloud ChatKit's conversation cache: per user, the conversations that user has,
// each with its latest time and unread count; lists are newest first.
package cn.leancloud.chatkit.cache;

import cn.leancloud.chatkit.LCChatKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LCIMConversationItemCache {
    private static final LCIMConversationItemCache instance = new LCIMConversationItemCache();

    private static final class Item {
        long updateTime;
        int unreadCount;
    }

    /**
     * Items are kept in memory only in this stub and are lost with the process, while ChatKit's
     * cache stores them on the device per client.
     */
    private final Map<String, Map<String, Item>> itemsByUser = new HashMap<>();

    public static LCIMConversationItemCache getInstance() {
        return instance;
    }

    private Item item(String conversationId) {
        String userId = String.valueOf(LCChatKit.getInstance().getCurrentUserId());
        Map<String, Item> items = itemsByUser.computeIfAbsent(userId, key -> new HashMap<>());
        return items.computeIfAbsent(conversationId, key -> new Item());
    }

    public synchronized void insertConversation(String conversationId) {
        insertConversation(conversationId, System.currentTimeMillis());
    }

    public synchronized void insertConversation(String conversationId, long time) {
        Item item = item(conversationId);
        item.updateTime = Math.max(item.updateTime, time);
    }

    public synchronized void increaseUnreadCount(String conversationId, int count) {
        Item item = item(conversationId);
        item.unreadCount += count;
        item.updateTime = Math.max(item.updateTime, System.currentTimeMillis());
    }

    public synchronized List<String> getSortedConversationList() {
        Map<String, Item> items = itemsByUser.getOrDefault(String.valueOf(LCChatKit.getInstance().getCurrentUserId()), new HashMap<>());
        List<String> ids = new ArrayList<>(items.keySet());
        ids.sort((a, b) -> Long.compare(items.get(b).updateTime, items.get(a).updateTime));
        return ids;
    }

    /** The conversations after lastConversationId, or all where it is empty or not listed. */
    public synchronized List<String> getSortedConversationList(String lastConversationId) {
        List<String> ids = getSortedConversationList();
        int index = ids.indexOf(lastConversationId);
        return index < 0 ? ids : new ArrayList<>(ids.subList(index + 1, ids.size()));
    }
}
