/*
 * Helpers that let chat tests act as other users. other opens a separate client, conversation
 * creates a conversation from that client, and send posts a text message; each blocks until its
 * asynchronous callback fires or fails after two seconds. args builds argument maps for channel
 * calls, kit calls the chat_kit_plugin channel, and login signs the app's own client in through
 * the chat_view channel.
 */
package com.tortatia.kekexili;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.tortatia.kekexili.start.DartSide;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertTrue;

/** Chat tests: other users are AVIMClients of the test's own, each id unique to its test. */
public abstract class ChatTest extends AppTest {

    /**
     * Pairs alternate key then value, so (a, 1, b, 2) gives a→1 and b→2; the count must be even
     * and every key a String.
     */
    protected static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    protected DartSide.Reply kit(String method, Object arguments) {
        return dart.call("chat_kit_plugin", method, arguments);
    }

    /** Opens the app's ChatKit client for user, as Dart does. */
    protected void login(String user) {
        // An empty id first closes any client left open, so the second call opens the requested
        // user afresh.
        chatView("method_init_learncould", args("clientId", ""));
        chatView("method_init_learncould", args("clientId", user));
    }

    protected static AVIMClient other(String id) {
        final boolean[] done = {false};
        AVIMClient client = AVIMClient.getInstance(id);
        client.open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVIMException e) {
                // Set even when e is non-null, so the wait passes whether or not opening
                // succeeded.
                done[0] = true;
            }
        });
        assertTrue(DartSide.waitFor(() -> done[0], 2000));
        return client;
    }

    protected static AVIMConversation conversation(AVIMClient creator, Map<String, Object> attributes, boolean isTransient, String... members) {
        final AVIMConversation[] created = {null};
        // Conversations are named after the creator's client id, so a name such as chat of mc4
        // identifies who made the conversation.
        creator.createConversation(Arrays.asList(members), "chat of " + creator.getClientId(), attributes, isTransient,
                new AVIMConversationCreatedCallback() {
                    @Override
                    public void done(AVIMConversation conversation, AVIMException e) {
                        created[0] = conversation;
                    }
                });
        assertTrue(DartSide.waitFor(() -> created[0] != null, 2000));
        return created[0];
    }

    protected static AVIMTextMessage send(AVIMConversation conversation, String text, Object... attrs) {
        final boolean[] sent = {false};
        AVIMTextMessage message = new AVIMTextMessage();
        message.setText(text);
        // Extra arguments become the message's attrs, built with args.
        message.setAttrs(args(attrs));
        conversation.sendMessage(message, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                // Only a send without error ends the wait; a failed send fails the assertion after
                // two seconds.
                sent[0] = e == null;
            }
        });
        assertTrue(DartSide.waitFor(() -> sent[0], 2000));
        return message;
    }
}
