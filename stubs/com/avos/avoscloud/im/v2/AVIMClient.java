// Stand-in for LeanCloud IM's client (the IM server can't be had). One client per id; every client
// in the JVM shares one in-process IM service (see AVIMConversation). Callbacks run on the main
// thread, as the SDK's do.
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVIMClient {
    private static final Map<String, AVIMClient> clients = new HashMap<>();

    private final String clientId;
    private volatile boolean open;

    private AVIMClient(String clientId) {
        this.clientId = clientId;
    }

    public static synchronized AVIMClient getInstance(String clientId) {
        AVIMClient client = clients.get(clientId);
        if (client == null) {
            client = new AVIMClient(clientId);
            clients.put(clientId, client);
        }
        return client;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public String getClientId() {
        return clientId;
    }

    boolean isOpen() {
        return open;
    }

    public void open(final AVIMClientCallback callback) {
        final AVIMException error = TextUtils.isEmpty(clientId) ? new AVIMException(4102, "clientId is empty") : null;
        // Opening here only flags the client, which lets sendMessage deliver to it, while the
        // SDK's open logs the client in to the IM server.
        open = error == null;
        post(() -> callback.done(AVIMClient.this, error));
    }

    public void close(final AVIMClientCallback callback) {
        open = false;
        post(() -> callback.done(AVIMClient.this, null));
    }

    /** This client's view of the conversation, or null where the service has none of that id. */
    public AVIMConversation getConversation(String conversationId) {
        AVIMConversation.Data data = AVIMConversation.find(conversationId);
        return data == null ? null : new AVIMConversation(this, data);
    }

    public AVIMConversationsQuery getConversationsQuery() {
        return new AVIMConversationsQuery(this);
    }

    public void createConversation(List<String> members, String name, Map<String, Object> attributes,
                                   AVIMConversationCreatedCallback callback) {
        createConversation(members, name, attributes, false, callback);
    }

    /** The client itself is always a member. */
    public void createConversation(List<String> members, String name, Map<String, Object> attributes,
                                   boolean isTransient, final AVIMConversationCreatedCallback callback) {
        List<String> all = new ArrayList<>(members);
        if (!all.contains(clientId)) {
            all.add(0, clientId);
        }
        final AVIMConversation conversation =
                new AVIMConversation(this, AVIMConversation.create(all, name, attributes, isTransient, clientId));
        post(() -> callback.done(conversation, null));
    }
}
