/*
 * Supplies chat user profiles to the chat kit by asking ApiClient for the given user ids and
 * turning the reply into LCChatKitUser objects. The reply is read as a map whose "result" entry is
 * a list of user maps with "id", "name" and "avatar". An error reply yields an empty list, so the
 * kit still gets an answer.
 */
package com.tortatia.kekexili.chat;

import android.content.Context;

import cn.leancloud.chatkit.LCChatKitUser;
import cn.leancloud.chatkit.LCChatProfileProvider;
import cn.leancloud.chatkit.LCChatProfilesCallBack;

import com.tortatia.kekexili.ApiClient;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatProfileProvider implements LCChatProfileProvider {

    private static ChatProfileProvider instance;

    private Context context;

    /**
     * The first caller's context is kept; contexts passed on later calls are not used.
     */
    public static synchronized ChatProfileProvider getInstance(Context context) {
        if (null == instance) {
            instance = new ChatProfileProvider(context);
        }
        return instance;
    }

    private ChatProfileProvider(Context context) {
        this.context = context;
    }


    @Override
    public void fetchProfiles(List<String> userList, final LCChatProfilesCallBack profilesCallBack) {
        ApiClient.getUserList(userList, new MethodChannel.Result() {
            @Override
            public void success(Object reply) {
                Map<String, Object> replyMap=(Map)reply;
                List<Map<String, Object>> userMaps = (List)replyMap.get("result");
                List<LCChatKitUser> users = new ArrayList<LCChatKitUser>();
                if(userMaps!=null&&userMaps.size()>0){
                    if (userMaps != null) {
                        for (Map<String, Object> m : userMaps) {
                            // Entries without an id are skipped. String.valueOf turns a missing
                            // name or avatar into the text "null".
                            if (m == null || m.get("id") == null) {
                                continue;
                            }

                            LCChatKitUser lcChatKitUser = new LCChatKitUser(String.valueOf(m.get("id")), String.valueOf(m.get("name")), String.valueOf(m.get("avatar")));
                            users.add(lcChatKitUser);
                        }
                    }
                }
                profilesCallBack.done(users, null);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // The error is not passed on: the callback gets an empty list and a null
                // exception.
                profilesCallBack.done(new ArrayList<LCChatKitUser>(), null);
            }

            @Override
            public void notImplemented() {

            }
        });
    }
}
