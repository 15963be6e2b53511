// Stand-in for LeanCloud ChatKit's interface of custom messages, which give their own shorthand.
package cn.leancloud.chatkit;

public interface LCChatMessageInterface {
    String getShorthand();
}
