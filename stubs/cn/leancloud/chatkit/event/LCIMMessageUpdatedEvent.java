// Stand-in for LeanCloud ChatKit's LCIMMessageUpdatedEvent (a message's receipt or update).
package cn.leancloud.chatkit.event;

import com.avos.avoscloud.im.v2.AVIMMessage;

public class LCIMMessageUpdatedEvent {
    public AVIMMessage message;
}
