/*
 * Builds a two-line list of the signed-in ChatKit client's conversations from the conversation
 * cache's sorted ids, with each conversation's name and the shorthand of its last message. Rows
 * are plain maps shared with a SimpleAdapter, so the list is filled in one pass and then
 * refreshed. For a one-to-one conversation, a profile fetch later overwrites the row's name with
 * the peer's name and refreshes the list again.
 */
package com.tortatia.kekexili.chat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.LCChatKitUser;
import cn.leancloud.chatkit.LCChatProfilesCallBack;
import cn.leancloud.chatkit.cache.LCIMConversationItemCache;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.tortatia.kekexili.R;
import com.tortatia.kekexili.plugin.ChatKitPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The current client's conversations, newest first: each row shows the conversation's name (the
 * peer's name for a two-member conversation) and its last message's shorthand.
 */
public class ConversationListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);
        // Backing list owned by the adapter; rows added or changed later only show after
        // notifyDataSetChanged.
        final List<Map<String, Object>> rows = new ArrayList<>();
        final SimpleAdapter adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "text"}, new int[]{android.R.id.text1, android.R.id.text2});
        ((ListView) findViewById(R.id.conversation_list)).setAdapter(adapter);

        String selfId = LCChatKit.getInstance().getCurrentUserId();
        // Ids that the client has no conversation object for are skipped, so the list can be
        // shorter than the cache.
        for (String conversationId : LCIMConversationItemCache.getInstance().getSortedConversationList()) {
            AVIMConversation conversation = LCChatKit.getInstance().getClient().getConversation(conversationId);
            if (conversation == null) {
                continue;
            }
            final Map<String, Object> row = new HashMap<>();
            row.put("name", conversation.getName());
            row.put("text", ChatKitPlugin.getMessageShorthand(this, conversation.getLastMessage()));
            rows.add(row);
            // A copy, so removing selfId leaves the conversation's own member list untouched; for
            // members [kb, ka] and self ka this leaves [kb].
            List<String> members = new ArrayList<>(conversation.getMembers());
            members.remove(selfId);
            // Only a two-member conversation that includes self has exactly one peer left; if self
            // is not a member both ids remain and the conversation name is kept.
            if (conversation.getMembers().size() == 2 && members.size() == 1 && LCChatKit.getInstance().getProfileProvider() != null) {
                LCChatKit.getInstance().getProfileProvider().fetchProfiles(members, new LCChatProfilesCallBack() {
                    @Override
                    public void done(List<LCChatKitUser> users, Exception e) {
                        if (!users.isEmpty()) {
                            row.put("name", users.get(0).getName());
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        adapter.notifyDataSetChanged();
    }
}
