// Stand-in for LeanCloud IM's AVIMMessageRecalledCallback.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.messages.AVIMRecalledMessage;

public abstract class AVIMMessageRecalledCallback {
    public abstract void done(AVIMRecalledMessage recalledMessage, AVException e);
}
