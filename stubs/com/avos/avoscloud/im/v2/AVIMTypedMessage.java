// Stand-in for LeanCloud IM's AVIMTypedMessage: a message with a type code.
package com.avos.avoscloud.im.v2;

public abstract class AVIMTypedMessage extends AVIMMessage {
    public abstract int getMessageType();
}
