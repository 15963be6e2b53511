// Stand-in for LeanCloud IM's recalled message: takes the place of the recalled one.
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMReservedMessageType;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

public class AVIMRecalledMessage extends AVIMTypedMessage {
    public AVIMRecalledMessage(AVIMMessage recalled) {
        copyStamp(recalled);
    }

    @Override
    public int getMessageType() {
        return AVIMReservedMessageType.RecalledMessageType.getType();
    }
}
