/*
 * Exercises the chat_view channel and the screens it launches. The tests cover opening and closing
 * the client, the conversation summaries and message lists returned to Dart, the native
 * conversation list and chat screen, and profiles fetched from Dart. Activities that a call starts
 * are taken from the shadow of the main activity and built with Robolectric. Results that arrive
 * through callbacks are awaited before their views are read.
 */
package com.tortatia.kekexili;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.LCChatKitUser;
import cn.leancloud.chatkit.activity.LCIMConversationActivity;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.tortatia.kekexili.chat.ConversationListActivity;
import com.tortatia.kekexili.start.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatViewTest extends ChatTest {

    /**
     * Builds each row's view through the adapter and reads the TextView with textId, giving the
     * row texts in adapter order.
     */
    private static List<String> rows(ListAdapter adapter, int textId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView view = (TextView) adapter.getView(i, null, new ListView(RuntimeEnvironment.getApplication())).findViewById(textId);
            rows.add(view.getText().toString());
        }
        return rows;
    }

    @Test
    public void initLearnCloudOpensAndClosesTheClient() {
        assertEquals("success", chatView("method_init_learncould", args("clientId", "ma1")).value);
        assertEquals("ma1", LCChatKit.getInstance().getCurrentUserId());
        // An empty client id closes the client rather than opening one.
        assertEquals("success", chatView("method_init_learncould", args("clientId", "")).value);
        assertNull(LCChatKit.getInstance().getClient());
    }

    @Test
    public void chatConversationDataSummarizesTheCachedConversations() {
        login("ma2");
        AVIMClient boss = other("mb2");
        AVIMConversation job = conversation(boss, args("jobName", "cook", "companyName", "Inn"), false, "ma2");
        AVIMConversation group = conversation(boss, null, false, "ma2", "mc2");
        AVIMConversation sys = conversation(boss, null, false, "ma2");
        sys.set("sys", true);
        send(job, "come");
        send(group, "all");
        send(sys, "notice");
        // Waits until the app's own client knows the last conversation, so that all three are in
        // its cache before the summaries are requested.
        assertTrue(DartSide.waitFor(() -> LCChatKit.getInstance().getClient().getConversation(sys.getConversationId()) != null, 2000));

        Map<String, Object> notice = (Map<String, Object>) chatView("chatConversationData", args("type", "notice", "lastCovId", "")).value;
        List<Map<String, Object>> data = (List<Map<String, Object>>) notice.get("dataArray");
        // Only job is a notice; group goes to the message list and sys appears only by id in
        // sysArray.
        assertEquals(1, data.size());
        assertEquals("come", data.get(0).get("text"));
        assertEquals("cook", data.get(0).get("jobName"));
        assertEquals("mb2", data.get(0).get("peerId"));
        assertEquals(Collections.singletonList(sys.getConversationId()), notice.get("sysArray"));
        // The one unread message is job's come.
        assertEquals(1, notice.get("unreadCount"));
        Map<String, Object> message = (Map<String, Object>) chatView("chatConversationData", args("type", "message", "lastCovId", "")).value;
        assertEquals(group.getConversationId(), ((List<Map<String, Object>>) message.get("dataArray")).get(0).get("convId"));
        sys.set("sys", "yes");
        // With sys set to a string instead of a boolean, the call is answered with notImplemented.
        assertEquals("notImplemented", chatView("chatConversationData", args("type", "notice", "lastCovId", "")).kind);
    }

    @Test
    public void chatMessagesDataGivesOtherUsersTextMessages() {
        login("ma3");
        AVIMConversation chat = conversation(other("mb3"), null, false, "ma3");
        AVIMTextMessage hello = send(chat, "hello", "displayName", "Bob", "icon", "bob.png");
        // Sent from the app's own client, this message is left out of the reply.
        send(LCChatKit.getInstance().getClient().getConversation(chat.getConversationId()), "mine");

        List<Map<String, Object>> messages = (List<Map<String, Object>>) chatView("chatMessagesData",
                args("conversationId", chat.getConversationId(), "clientId", "ma3")).value;
        assertEquals(1, messages.size());
        // name and avatar come from the displayName and icon attrs that the sender set.
        assertEquals("Bob", messages.get(0).get("name"));
        assertEquals("bob.png", messages.get(0).get("avatar"));
        assertEquals("hello", messages.get(0).get("text"));
        // The timestamp is given in whole seconds, as a string.
        assertEquals("" + hello.getTimestamp() / 1000, messages.get(0).get("timestamp"));
        // An unknown conversation id answers notImplemented.
        assertEquals("notImplemented", chatView("chatMessagesData", args("conversationId", "none", "clientId", "ma3")).kind);
    }

    @Test
    public void conversationViewListsTheConversations() {
        login("ma4");
        AVIMConversation chat = conversation(other("mb4"), null, false, "ma4");
        AVIMConversation group = conversation(other("mc4"), null, false, "ma4", "mb4");
        send(chat, "first");
        send(group, "second");
        assertTrue(DartSide.waitFor(() -> LCChatKit.getInstance().getClient().getConversation(group.getConversationId()) != null, 2000));

        // The call replies with an empty string and starts ConversationListActivity.
        assertEquals("", chatView("conversationView", args("clientId", "ma4")).value);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationListActivity.class.getName(), started.getComponent().getClassName());
        ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class, started).setup().get();
        // The condition never holds; the call only leaves time for the profile fetch to rename the
        // two-member row.
        DartSide.waitFor(() -> false, 100);
        ListAdapter adapter = ((ListView) list.findViewById(R.id.conversation_list)).getAdapter();
        // Newest first: group's second, then chat's first; the group keeps its name chat of mc4,
        // while the two-member chat shows its peer's name mb4.
        assertEquals(Arrays.asList("chat of mc4", "mb4"), rows(adapter, android.R.id.text1));
        assertEquals(Arrays.asList("second", "first"), rows(adapter, android.R.id.text2));
    }

    @Test
    public void chatViewOpensTheChatScreen() {
        login("ma5");
        AVIMConversation chat = conversation(other("mb5"), null, false, "ma5");
        send(chat, "welcome");
        // tip is shown above the messages on the chat screen.
        assertEquals("", chatView("chatView", args("clientId", "ma5", "conversationId", chat.getConversationId(), "tip", "Be kind")).value);
        LCIMConversationActivity screen = Robolectric.buildActivity(LCIMConversationActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        DartSide.waitFor(() -> false, 100);
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The layout's first child is the tip and its second the message list.
        assertEquals("Be kind", ((TextView) layout.getChildAt(0)).getText().toString());
        ListAdapter messages = ((ListView) layout.getChildAt(1)).getAdapter();
        assertEquals(1, messages.getCount());
        assertEquals("welcome", ((TextView) messages.getView(0, null, (ListView) layout.getChildAt(1))).getText().toString());

        // With peerId instead of conversationId, a conversation with that peer is created; its
        // members are checked below.
        chatView("chatView", args("clientId", "ma5", "peerId", "mc5", "tip", ""));
        screen = Robolectric.buildActivity(LCIMConversationActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // A final copy so that the lambda can read it.
        LCIMConversationActivity shown = screen;
        assertTrue(DartSide.waitFor(() -> shown.getConversation() != null, 2000));
        assertEquals(Arrays.asList("ma5", "mc5"), screen.getConversation().getMembers());
    }

    @Test
    public void profilesComeFromDartsUserList() {
        // Dart's side of the profile request: userIds come in, and a map with a result list goes
        // out, or an error.
        activity.getFlutterView().setDartHandler("kekexili.flutter.io/api_call", (call, result) -> {
            List<String> ids = (List<String>) ((Map<String, Object>) call.arguments).get("userIds");
            if (ids.contains("broken")) {
                result.error("500", "down", null);
            } else if (ids.contains("none")) {
                result.success(args());
            } else {
                // The second entry has no id and u2 is not returned, so only Ann comes back for u1
                // and u2.
                result.success(args("result", Arrays.asList(args("id", "u1", "name", "Ann", "avatar", "a.png"), args("name", "no id"))));
            }
        });
        List<List<LCChatKitUser>> answers = new ArrayList<>();
        LCChatKit.getInstance().getProfileProvider().fetchProfiles(Arrays.asList("u1", "u2"), (users, e) -> answers.add(users));
        LCChatKit.getInstance().getProfileProvider().fetchProfiles(Collections.singletonList("broken"), (users, e) -> answers.add(users));
        LCChatKit.getInstance().getProfileProvider().fetchProfiles(Collections.singletonList("none"), (users, e) -> answers.add(users));
        assertTrue(DartSide.waitFor(() -> answers.size() == 3, 2000));
        assertEquals(1, answers.get(0).size());
        assertEquals("Ann", answers.get(0).get(0).getName());
        assertEquals("a.png", answers.get(0).get(0).getAvatarUrl());
        // Both an error from Dart and a reply without result yield an empty list rather than a
        // failure.
        assertEquals(Collections.emptyList(), answers.get(1));
        assertEquals(Collections.emptyList(), answers.get(2));
    }
}
