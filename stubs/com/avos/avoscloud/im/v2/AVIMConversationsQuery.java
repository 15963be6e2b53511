// Stand-in for LeanCloud IM's conversation query, over the client's own conversations.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVIMConversationsQuery {
    private final AVIMClient client;
    private final Map<String, Object> conditions = new HashMap<>();
    private int limit = 10;
    private int skip = 0;
    private String descendingKey;

    AVIMConversationsQuery(AVIMClient client) {
        this.client = client;
    }

    public AVIMConversationsQuery whereEqualTo(String key, Object value) {
        conditions.put(key, value);
        return this;
    }

    public AVIMConversationsQuery setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVIMConversationsQuery setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public AVIMConversationsQuery addDescendingOrder(String key) {
        // A later call replaces the earlier key, and ofMember sorts only for "lm". The SDK's query
        // adds each key to its ordering and can sort by any field.
        descendingKey = key;
        return this;
    }

    /** Every conversation's last message is always up to date here. */
    public void setWithLastMessagesRefreshed(boolean refresh) {
    }

    public void findInBackground(final AVIMConversationQueryCallback callback) {
        final List<AVIMConversation> found = new ArrayList<>();
        for (AVIMConversation.Data data : AVIMConversation.ofMember(client.getClientId(), conditions, descendingKey)) {
            found.add(new AVIMConversation(client, data));
        }
        final List<AVIMConversation> page = new ArrayList<>(found.subList(Math.min(skip, found.size()), Math.min(skip + limit, found.size())));
        AVIMClient.post(() -> callback.done(page, null));
    }
}
