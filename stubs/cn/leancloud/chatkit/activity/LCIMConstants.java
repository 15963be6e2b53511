// Stand-in for LeanCloud ChatKit's intent extra names.
package cn.leancloud.chatkit.activity;

public class LCIMConstants {
    public static final String PEER_ID = "peer_id";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String TIP = "tip";
}
