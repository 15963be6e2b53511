// Stand-in for LeanCloud ChatKit's profile provider: the app gives ChatKit its users' names.
package cn.leancloud.chatkit;

import java.util.List;

public interface LCChatProfileProvider {
    void fetchProfiles(List<String> userIdList, LCChatProfilesCallBack profilesCallBack);
}
