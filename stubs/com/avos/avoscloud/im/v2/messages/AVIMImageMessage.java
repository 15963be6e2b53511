// Stand-in for LeanCloud IM's image message.
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMReservedMessageType;

import java.io.IOException;

public class AVIMImageMessage extends AVIMFileMessage {
    public AVIMImageMessage(String localPath) throws IOException {
        super(localPath);
    }

    @Override
    public int getMessageType() {
        return AVIMReservedMessageType.ImageMessageType.getType();
    }
}
