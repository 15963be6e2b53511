// Stand-in for LeanCloud IM's AVIMMessageManager: keeps the default message handler.
package com.avos.avoscloud.im.v2;

public class AVIMMessageManager {
    private static AVIMMessageHandler defaultHandler;

    public static synchronized void registerDefaultMessageHandler(AVIMMessageHandler handler) {
        defaultHandler = handler;
    }

    static synchronized AVIMMessageHandler getDefaultHandler() {
        return defaultHandler;
    }
}
