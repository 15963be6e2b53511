// Stand-in for the Meiqia SDK's customer-service chat screen: a plain screen.
package com.meiqia.meiqiasdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MQConversationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is a label only; Meiqia's screen holds the chat.
        TextView text = new TextView(this);
        text.setText("Customer service");
        setContentView(text);
    }
}
