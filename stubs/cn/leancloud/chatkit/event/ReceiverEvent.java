// Stand-in for the ChatKit event that carries a push's or a sync's parameters.
package cn.leancloud.chatkit.event;

import java.util.Map;

public class ReceiverEvent {
    public Map<String, Object> parameter;

    public ReceiverEvent(Map parameter) {
        this.parameter = parameter;
    }
}
