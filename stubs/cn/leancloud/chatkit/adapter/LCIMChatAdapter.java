// Stand-in for LeanCloud ChatKit's chat adapter: the open chat's messages, one text row each.
package cn.leancloud.chatkit.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub is a ListView BaseAdapter with one TextView row per message, while ChatKit's
 * LCIMChatAdapter is a RecyclerView adapter.
 */
public class LCIMChatAdapter extends BaseAdapter {
    private final List<AVIMMessage> messages = new ArrayList<>();
    private boolean showUserName;

    public void showUserName(boolean showUserName) {
        this.showUserName = showUserName;
    }

    public void addMessage(AVIMMessage message) {
        messages.add(message);
    }

    /** Replaces the message of the same id. */
    public void updateMessage(AVIMMessage message) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMessageId().equals(message.getMessageId())) {
                messages.set(i, message);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public AVIMMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        AVIMMessage message = getItem(position);
        String text = message instanceof AVIMTextMessage ? ((AVIMTextMessage) message).getText() : message.getContent();
        view.setText(showUserName ? message.getFrom() + ": " + text : text);
        return view;
    }
}
