// Stand-in for LeanCloud IM's AVIMMessageManagerHelper: turns a message whose content is a typed
// text payload ({"_lctype": -1, "_lctext": ..., "_lcattrs": ...}) into an AVIMTextMessage.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.google.gson.Gson;

import java.util.Map;

public class AVIMMessageManagerHelper {
    public static AVIMMessage parseTypedMessage(AVIMMessage message) {
        if (message == null || message instanceof AVIMTypedMessage) {
            return message;
        }
        try {
            Map<?, ?> payload = new Gson().fromJson(message.getContent(), Map.class);
            Object type = payload == null ? null : payload.get("_lctype");
            // Only the text type is recognized here; other typed payloads, such as images, come
            // back unchanged, whereas LeanCloud's parser also builds those types.
            if (type instanceof Number && ((Number) type).intValue() == AVIMReservedMessageType.TextMessageType.getType()) {
                AVIMTextMessage text = new AVIMTextMessage();
                text.setText((String) payload.get("_lctext"));
                text.setAttrs((Map<String, Object>) payload.get("_lcattrs"));
                text.copyStamp(message);
                return text;
            }
        } catch (RuntimeException e) {
            // not a typed payload
        }
        return message;
    }
}
