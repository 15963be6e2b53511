// Stand-in for LeanCloud ChatKit's chat screen: a plain screen that shows the tip and the
// conversation's messages, for CONVERSATION_ID, or for PEER_ID the current client's two-member
// conversation with that peer, created where there is none.
package cn.leancloud.chatkit.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.adapter.LCIMChatAdapter;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

import java.util.Collections;
import java.util.List;

public class LCIMConversationActivity extends Activity {
    private final LCIMChatAdapter adapter = new LCIMChatAdapter();
    private AVIMConversation conversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tip = new TextView(this);
        tip.setText(getIntent().getStringExtra(LCIMConstants.TIP));
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        layout.addView(tip);
        layout.addView(list);
        setContentView(layout);

        AVIMClient client = LCChatKit.getInstance().getClient();
        String conversationId = getIntent().getStringExtra(LCIMConstants.CONVERSATION_ID);
        final String peerId = getIntent().getStringExtra(LCIMConstants.PEER_ID);
        if (conversationId != null) {
            show(client.getConversation(conversationId));
        } else if (peerId != null) {
            client.getConversationsQuery().setLimit(1000).findInBackground(new AVIMConversationQueryCallback() {
                @Override
                public void done(List<AVIMConversation> conversations, AVIMException e) {
                    for (AVIMConversation found : conversations) {
                        if (found.getMembers().size() == 2 && found.getMembers().contains(peerId)) {
                            show(found);
                            return;
                        }
                    }
                    client.createConversation(Collections.singletonList(peerId), "", null, new AVIMConversationCreatedCallback() {
                        @Override
                        public void done(AVIMConversation created, AVIMException e) {
                            show(created);
                        }
                    });
                }
            });
        }
    }

    public AVIMConversation getConversation() {
        return conversation;
    }

    private void show(AVIMConversation shown) {
        conversation = shown;
        adapter.showUserName(shown.getMembers().size() > 2);
        shown.queryMessages(100, new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> messages, AVIMException e) {
                for (AVIMMessage message : messages) {
                    adapter.addMessage(message);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }
}
