// Stand-in for LeanCloud ChatKit's entry point: opens and closes the IM client of the current user
// and keeps the profile provider. Each message delivered to the current client is recorded in the
// conversation cache and posted on EventBus as an LCIMIMTypeMessageEvent.
package cn.leancloud.chatkit;

import cn.leancloud.chatkit.cache.LCIMConversationItemCache;
import cn.leancloud.chatkit.event.LCIMIMTypeMessageEvent;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.AVIMMessageManagerHelper;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

import org.greenrobot.eventbus.EventBus;

public class LCChatKit {
    private static final LCChatKit instance = new LCChatKit();

    private LCChatProfileProvider profileProvider;
    private String currentUserId;
    private AVIMClient client;

    private LCChatKit() {
        // The handler is registered when this single instance is created; ChatKit registers its
        // handler in init, called with the app's context, id and key, which this stub lacks.
        AVIMMessageManager.registerDefaultMessageHandler(new AVIMMessageHandler() {
            @Override
            public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient receiver) {
                message = AVIMMessageManagerHelper.parseTypedMessage(message);
                if (receiver == client && message instanceof AVIMTypedMessage) {
                    LCIMConversationItemCache.getInstance().insertConversation(conversation.getConversationId(), message.getTimestamp());
                    LCIMConversationItemCache.getInstance().increaseUnreadCount(conversation.getConversationId(), 1);
                    EventBus.getDefault().post(new LCIMIMTypeMessageEvent((AVIMTypedMessage) message, conversation));
                }
            }
        });
    }

    public static LCChatKit getInstance() {
        return instance;
    }

    public void setProfileProvider(LCChatProfileProvider profileProvider) {
        this.profileProvider = profileProvider;
    }

    public LCChatProfileProvider getProfileProvider() {
        return profileProvider;
    }

    public void open(final String userId, final AVIMClientCallback callback) {
        AVIMClient.getInstance(userId).open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                if (e == null) {
                    currentUserId = userId;
                    client = avimClient;
                }
                callback.done(avimClient, e);
            }
        });
    }

    public void close(final AVIMClientCallback callback) {
        if (client == null) {
            callback.done(null, new AVIMException(4101, "no client is open"));
            return;
        }
        client.close(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                if (e == null) {
                    client = null;
                    currentUserId = null;
                }
                callback.done(avimClient, e);
            }
        });
    }

    public AVIMClient getClient() {
        return client;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }
}
