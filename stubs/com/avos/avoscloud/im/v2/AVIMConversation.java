// Stand-in for LeanCloud IM's conversation, and for the IM service itself: one in-process store of
// conversations (members, attributes, fields, messages, unread counts per client) that every
// AVIMClient in the JVM shares. An AVIMConversation is one client's view of a stored conversation.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessageRecalledCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMFileMessage;
import com.avos.avoscloud.im.v2.messages.AVIMRecalledMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AVIMConversation {
    private static final Map<String, Data> store = new LinkedHashMap<>();
    private static long lastTimestamp;
    private static int nextId;

    static final class Data {
        final String id;
        final String name;
        final List<String> members;
        final boolean isTransient;
        final long createdAt;
        final Map<String, Object> fields = new HashMap<>();
        final List<AVIMMessage> messages = new ArrayList<>();
        final Map<String, Integer> unread = new HashMap<>();

        Data(String id, String name, List<String> members, boolean isTransient, long createdAt) {
            this.id = id;
            this.name = name;
            this.members = members;
            this.isTransient = isTransient;
            this.createdAt = createdAt;
        }

        long lastMessageAt() {
            return messages.isEmpty() ? createdAt : messages.get(messages.size() - 1).timestamp;
        }
    }

    private final AVIMClient client;
    private final Data data;

    AVIMConversation(AVIMClient client, Data data) {
        this.client = client;
        this.data = data;
    }

    private static long nextTimestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    static Data find(String id) {
        synchronized (store) {
            return store.get(id);
        }
    }

    static Data create(List<String> members, String name, Map<String, Object> attributes, boolean isTransient, String creator) {
        synchronized (store) {
            Data data = new Data("conv" + (++nextId), name, new ArrayList<>(members), isTransient, nextTimestamp());
            data.fields.put("attr", attributes == null ? new HashMap<String, Object>() : new HashMap<>(attributes));
            data.fields.put("c", creator);
            store.put(data.id, data);
            return data;
        }
    }

    /** The member's conversations that meet the conditions, newest first where ordered by "lm". */
    static List<Data> ofMember(String clientId, Map<String, Object> conditions, String descendingKey) {
        synchronized (store) {
            List<Data> found = new ArrayList<>();
            for (Data data : store.values()) {
                boolean matches = data.members.contains(clientId);
                for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                    Object value = "objectId".equals(condition.getKey()) ? data.id : data.fields.get(condition.getKey());
                    matches &= Objects.equals(value, condition.getValue());
                }
                if (matches) {
                    found.add(data);
                }
            }
            if ("lm".equals(descendingKey)) {
                found.sort((a, b) -> Long.compare(b.lastMessageAt(), a.lastMessageAt()));
            }
            return found;
        }
    }

    public String getConversationId() {
        return data.id;
    }

    public String getName() {
        return data.name;
    }

    public List<String> getMembers() {
        synchronized (store) {
            return new ArrayList<>(data.members);
        }
    }

    public boolean isTransient() {
        return data.isTransient;
    }

    public Object get(String key) {
        synchronized (store) {
            return data.fields.get(key);
        }
    }

    public void set(String key, Object value) {
        synchronized (store) {
            data.fields.put(key, value);
        }
    }

    public Object getAttribute(String key) {
        synchronized (store) {
            return ((Map<?, ?>) data.fields.get("attr")).get(key);
        }
    }

    public void fetchInfoInBackground(final AVIMConversationCallback callback) {
        // Nothing is fetched in this stub, because every view reads the shared store directly; in
        // the SDK this call reloads the conversation's fields from the server.
        AVIMClient.post(() -> callback.done(null));
    }

    /**
     * Stamps and stores the message (storing a file message's file), raises every other member's
     * unread count and delivers the message to their open clients.
     */
    public void sendMessage(final AVIMMessage message, final AVIMConversationCallback callback) {
        try {
            if (message instanceof AVIMFileMessage) {
                ((AVIMFileMessage) message).upload();
            }
        } catch (IOException e) {
            message.status = AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed;
            AVIMClient.post(() -> callback.done(new AVIMException(9999, e.getMessage())));
            return;
        }
        List<String> receivers = new ArrayList<>();
        synchronized (store) {
            message.messageId = "msg" + (++nextId);
            message.from = client.getClientId();
            message.conversationId = data.id;
            message.timestamp = nextTimestamp();
            message.status = AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSent;
            data.messages.add(message);
            for (String member : data.members) {
                if (!member.equals(message.from)) {
                    data.unread.put(member, data.unread.getOrDefault(member, 0) + 1);
                    receivers.add(member);
                }
            }
        }
        AVIMClient.post(() -> callback.done(null));
        for (String member : receivers) {
            final AVIMClient receiver = AVIMClient.getInstance(member);
            final AVIMMessageHandler handler = AVIMMessageManager.getDefaultHandler();
            if (receiver.isOpen() && handler != null) {
                AVIMClient.post(() -> handler.onMessage(message, new AVIMConversation(receiver, data), receiver));
            }
        }
    }

    /** The newest limit messages, oldest first. */
    public void queryMessages(int limit, AVIMMessagesQueryCallback callback) {
        queryMessages(null, Long.MAX_VALUE, limit, callback);
    }

    /** The limit messages before timestamp, oldest first. */
    public void queryMessages(String messageId, long timestamp, int limit, final AVIMMessagesQueryCallback callback) {
        // messageId is ignored in this stub, while the SDK uses it together with timestamp to mark
        // the message a page starts from. Here nextTimestamp never gives two messages the same
        // time, so timestamp alone marks that message.
        final List<AVIMMessage> page = new ArrayList<>();
        synchronized (store) {
            for (AVIMMessage message : data.messages) {
                if (message.timestamp < timestamp) {
                    page.add(message);
                }
            }
        }
        final List<AVIMMessage> newest = new ArrayList<>(page.subList(Math.max(0, page.size() - limit), page.size()));
        AVIMClient.post(() -> callback.done(newest, null));
    }

    public void read() {
        synchronized (store) {
            data.unread.put(client.getClientId(), 0);
        }
    }

    public int getUnreadMessagesCount() {
        synchronized (store) {
            return data.unread.getOrDefault(client.getClientId(), 0);
        }
    }

    /** Whether one of this client's unread messages mentions it. */
    public boolean unreadMessagesMentioned() {
        synchronized (store) {
            int unread = data.unread.getOrDefault(client.getClientId(), 0);
            for (AVIMMessage message : data.messages.subList(data.messages.size() - unread, data.messages.size())) {
                if (message.mentionList != null && message.mentionList.contains(client.getClientId())) {
                    return true;
                }
            }
            return false;
        }
    }

    public void mute(AVIMConversationCallback callback) {
        changeMute(true, callback);
    }

    public void unmute(AVIMConversationCallback callback) {
        changeMute(false, callback);
    }

    private void changeMute(boolean mute, final AVIMConversationCallback callback) {
        synchronized (store) {
            List<String> mu = data.fields.get("mu") == null ? new ArrayList<>() : new ArrayList<>((List<String>) data.fields.get("mu"));
            mu.remove(client.getClientId());
            if (mute) {
                mu.add(client.getClientId());
            }
            data.fields.put("mu", mu);
        }
        AVIMClient.post(() -> callback.done(null));
    }

    /** Swaps the stored message for an AVIMRecalledMessage and hands that back. */
    public void recallMessage(AVIMMessage message, final AVIMMessageRecalledCallback callback) {
        AVIMRecalledMessage recalled = null;
        synchronized (store) {
            for (int i = 0; i < data.messages.size(); i++) {
                if (data.messages.get(i).messageId.equals(message.getMessageId())) {
                    recalled = new AVIMRecalledMessage(data.messages.get(i));
                    data.messages.set(i, recalled);
                }
            }
        }
        final AVIMRecalledMessage result = recalled;
        final AVIMException error = result == null ? new AVIMException(404, "no such message: " + message.getMessageId()) : null;
        // Only the store changes here, so other members' clients get no recall event, while the
        // SDK's service tells them through their conversation event handler.
        AVIMClient.post(() -> callback.done(result, error));
    }

    public AVIMMessage getLastMessage() {
        synchronized (store) {
            return data.messages.isEmpty() ? null : data.messages.get(data.messages.size() - 1);
        }
    }

    /** Null while the conversation has no messages, as the service has no last message time then. */
    public Date getLastMessageAt() {
        synchronized (store) {
            return data.messages.isEmpty() ? null : new Date(data.lastMessageAt());
        }
    }
}
