// Stand-in for LeanCloud IM's message handler: gets each message that the IM service delivers to
// an open client.
package com.avos.avoscloud.im.v2;

public abstract class AVIMMessageHandler {
    public abstract void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client);
}
