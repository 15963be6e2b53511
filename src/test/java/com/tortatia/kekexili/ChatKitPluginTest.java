/*
 * Drives the chat_kit_plugin channel as Dart would, against real ChatKit clients. Peers made
 * through ChatTest create conversations and send messages; then the test's own client logs in and
 * the replies are checked. The tests cover login and logout, conversation lists split into notice
 * and message kinds, opening, paging, sending, recalling, muting, and the push of incoming
 * messages back to Dart. Each test uses its own client ids, so cached conversations from other
 * tests cannot show up.
 */
package com.tortatia.kekexili;

import cn.leancloud.chatkit.LCChatKit;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.tortatia.kekexili.plugin.ChatKitPlugin;
import com.tortatia.kekexili.start.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatKitPluginTest extends ChatTest {

    /**
     * Returns the reply map whose dataArray, sysArray and unreadCount entries the assertions read.
     */
    private Map<String, Object> conversationList(String type) {
        return (Map<String, Object>) kit("conversation_list", args("type", type, "lastCovId", "")).value;
    }

    /**
     * Creates the conversation from the peer's client, then logs in as user and opens it, so later
     * send, recall and mute calls act on it.
     */
    private AVIMConversation openWithPeer(String user, String peer) {
        AVIMConversation conversation = conversation(other(peer), null, false, user);
        kit("login_learncould", args("clientId", user));
        kit("open_conversation", args("conversationId", conversation.getConversationId()));
        return conversation;
    }

    @Test
    public void loginFillsTheCacheSoTheListHasTheConversations() {
        // The message is sent before login, so the test relies on login to load the conversation
        // into the cache.
        AVIMConversation chat = conversation(other("kb1"), null, false, "ka1");
        send(chat, "hi");
        assertEquals("success", kit("login_learncould", args("clientId", "ka1")).value);
        List<Map<String, Object>> data = (List<Map<String, Object>>) conversationList("notice").get("dataArray");
        assertEquals(chat.getConversationId(), data.get(0).get("convId"));
        assertEquals("hi", data.get(0).get("text"));
        assertEquals("kb1", data.get(0).get("peerId"));
        // One unread message: the peer's hi.
        assertEquals(1, conversationList("notice").get("unreadCount"));

        // An empty client id is refused with error.
        assertEquals("error", kit("login_learncould", args("clientId", "")).value);
    }

    @Test
    public void logoutClosesTheClient() {
        kit("login_learncould", args("clientId", "ka2"));
        assertEquals("success", kit("logout_learncould", args()).value);
        assertNull(LCChatKit.getInstance().getClient());
    }

    @Test
    public void conversationListSortsConversationsByTypeAndSys() {
        AVIMClient boss = other("kb3");
        AVIMConversation job = conversation(boss, args("jobName", "cook", "companyName", "Inn"), false, "ka3");
        AVIMConversation group = conversation(boss, null, false, "ka3", "kc3");
        AVIMConversation sys = conversation(boss, null, false, "ka3");
        sys.set("sys", true);
        // A transient conversation with the same members, expected in neither list.
        conversation(boss, null, true, "ka3", "kc3");
        send(group, "all");
        send(group, "of you");
        kit("login_learncould", args("clientId", "ka3"));

        Map<String, Object> notice = conversationList("notice");
        List<Map<String, Object>> data = (List<Map<String, Object>>) notice.get("dataArray");
        // Only job is a notice: group has three members and goes to the message list, sys is
        // listed only by id in sysArray, and the transient one appears nowhere.
        assertEquals(1, data.size());
        assertEquals(job.getConversationId(), data.get(0).get("convId"));
        assertEquals("cook", data.get(0).get("jobName"));
        assertEquals("Inn", data.get(0).get("companyName"));
        assertEquals(Collections.singletonList(sys.getConversationId()), notice.get("sysArray"));
        // No messages were sent to job or sys, so nothing is unread.
        assertEquals(0, notice.get("unreadCount"));

        Map<String, Object> message = conversationList("message");
        data = (List<Map<String, Object>>) message.get("dataArray");
        assertEquals(1, data.size());
        assertEquals(group.getConversationId(), data.get(0).get("convId"));
        // A group has no single peer, so peerId is empty.
        assertEquals("", data.get(0).get("peerId"));
        // The two messages sent to group.
        assertEquals(2, message.get("unreadCount"));
        // Dart also receives a leanCloudNotification call within two seconds.
        assertTrue(DartSide.waitFor(() -> dart.received.stream().anyMatch(call -> call.method.equals("leanCloudNotification")), 2000));
    }

    @Test
    public void openConversationDescribesItAndReadsIt() {
        AVIMConversation chat = conversation(other("kb4"), args("jobName", "cook"), false, "ka4");
        send(chat, "hello");
        kit("login_learncould", args("clientId", "ka4"));
        Map<String, Object> opened = (Map<String, Object>) kit("open_conversation", args("conversationId", chat.getConversationId())).value;
        assertEquals("ka4", opened.get("clientId"));
        assertEquals(chat.getConversationId(), opened.get("conversationId"));
        // The creator is listed first, then the invited member.
        assertEquals(Arrays.asList("kb4", "ka4"), opened.get("members"));
        assertEquals(false, opened.get("muted"));
        assertEquals(args("jobName", "cook"), opened.get("attributes"));
        // Opening marks the conversation read on the logged-in client's copy.
        assertEquals(0, LCChatKit.getInstance().getClient().getConversation(chat.getConversationId()).getUnreadMessagesCount());
        assertEquals("success", kit("close_conversation", args()).value);
        // An unknown id yields an empty string rather than an error.
        assertEquals("", kit("open_conversation", args("conversationId", "none")).value);
    }

    @Test
    public void queryMessageGivesTheNewestTwentyOrThePageBefore() {
        AVIMConversation chat = conversation(other("kb5"), null, false, "ka5");
        AVIMMessage[] sent = new AVIMMessage[25];
        for (int i = 0; i < sent.length; i++) {
            sent[i] = send(chat, "m" + i);
        }
        kit("login_learncould", args("clientId", "ka5"));
        List<Map<String, Object>> newest = (List<Map<String, Object>>) kit("query_message", args("convId", chat.getConversationId())).value;
        // Of the 25 messages m0 to m24, the newest twenty are m5 to m24, oldest first, so index 0
        // is m5; ownerType 1 marks another user's message.
        assertEquals(20, newest.size());
        assertEquals("m5", newest.get(0).get("text"));
        assertEquals(1, newest.get(0).get("ownerType"));
        List<Map<String, Object>> before = (List<Map<String, Object>>) kit("query_message", args("convId", chat.getConversationId(),
                "messageId", sent[5].getMessageId(), "timestamp", sent[5].getTimestamp())).value;
        // Paging back from m5 leaves m0 to m4: five messages, ending with m4.
        assertEquals(5, before.size());
        assertEquals("m4", before.get(4).get("text"));
        // Without convId the reply is an error with code 412.
        assertEquals("412", kit("query_message", args()).code);
    }

    @Test
    public void sendMessageSendsTextPhotoAndAudioToThePeer() throws Exception {
        // Sending before any conversation is open fails with 412.
        assertEquals("412", kit("send_message", args("text", "hey")).code);
        AVIMConversation chat = openWithPeer("ka6", "kb6");
        List<Map<String, Object>> reply = (List<Map<String, Object>>) kit("send_message", args("text", "hey")).value;
        assertEquals("hey", reply.get(0).get("text"));
        // ownerType 2 marks the sender's own message.
        assertEquals(2, reply.get(0).get("ownerType"));
        assertEquals("hey", ((AVIMTextMessage) chat.getLastMessage()).getText());
        // The peer's copy of the conversation counts the new message as unread.
        assertEquals(1, chat.getUnreadMessagesCount());

        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        reply = (List<Map<String, Object>>) kit("send_message", args("photoPath", photo.getPath())).value;
        // A photo reply has mediaType -2 and a local file URL as originPhotoURL.
        assertEquals(-2, reply.get(0).get("mediaType"));
        assertTrue(((String) reply.get(0).get("originPhotoURL")).startsWith("file:"));
        // Any existing file is accepted as audio; the reply echoes its path as voicePath.
        reply = (List<Map<String, Object>>) kit("send_message", args("audioPath", photo.getPath())).value;
        assertEquals(photo.getPath(), reply.get(0).get("voicePath"));

        assertEquals("error", kit("send_message", args("photoPath", "/no/such.png")).kind);
        assertEquals("error", kit("send_message", args("audioPath", "/no/such.amr")).kind);
        // The two failed sends added nothing: three messages, three unread.
        assertEquals(3, chat.getUnreadMessagesCount());
    }

    @Test
    public void recallMessageRecallsIt() {
        AVIMConversation chat = openWithPeer("ka7", "kb7");
        Map<String, Object> sent = ((List<Map<String, Object>>) kit("send_message", args("text", "oops")).value).get(0);
        assertEquals("success", kit("recall_message", args("messageId", sent.get("messageId"), "timestamp", sent.get("timestamp"))).value);
        // After the recall, the last message shows the shorthand the plugin uses for a recalled
        // message.
        assertEquals("撤回一条消息", ChatKitPlugin.getMessageShorthand(activity, chat.getLastMessage()));
        // An unknown message id is reported as error.
        assertEquals("error", kit("recall_message", args("messageId", "none", "timestamp", 0)).value);
    }

    @Test
    public void muteChangeMutesAndUnmutes() {
        AVIMConversation chat = openWithPeer("ka8", "kb8");
        assertEquals("succeed", kit("mute_change", args("isMute", "mute")).value);
        // Muting records the client id in the conversation's mu field; unmuting empties it.
        assertEquals(Collections.singletonList("ka8"), chat.get("mu"));
        assertEquals("succeed", kit("mute_change", args("isMute", "unMute")).value);
        assertEquals(Collections.emptyList(), chat.get("mu"));
        // isMute values other than mute and unMute are refused.
        assertEquals("error", kit("mute_change", args("isMute", "loud")).value);
    }

    @Test
    public void incomingMessagesGoToDart() {
        AVIMConversation chat = openWithPeer("ka9", "kb9");
        AVIMConversation another = conversation(other("kc9"), null, false, "ka9");
        send(chat, "to the open one");
        send(another, "elsewhere");
        // The wait ends once an update_conversation call arrives; the assertions below then read
        // the calls received so far.
        assertTrue(DartSide.waitFor(() -> dart.received.stream().anyMatch(call -> call.method.equals("update_conversation")), 2000));
        DartSide.Call received = dart.received.stream().filter(call -> call.method.equals("receive_message")).findFirst().get();
        assertEquals("to the open one", ((List<Map<String, Object>>) received.arguments).get(0).get("text"));
        // Only the open conversation's message is delivered as receive_message; the other
        // conversation's message is not.
        assertFalse(dart.received.stream().anyMatch(call -> call.method.equals("receive_message") && call != received));
    }
}
