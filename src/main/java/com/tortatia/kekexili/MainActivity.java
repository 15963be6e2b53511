/*
 * Hosts the Flutter UI and answers Dart calls on the chat_view channel by driving LCChatKit, the
 * push installation and the Meiqia support chat. Calls that need an IM session go through
 * openClient, which reuses the kit's open client or opens one, before starting native screens or
 * querying conversations and messages. Conversation lists start from the kit's cached ids, which
 * are resolved into conversations, fetched when they have no members, then summarized into maps
 * for Dart. In the other direction, ReceiverEvents delivered by EventBus are forwarded to Dart on
 * the notification channel. getMessageText turns any message into the one-line preview used in
 * both kinds of reply.
 */
package com.tortatia.kekexili;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.LCChatMessageInterface;
import cn.leancloud.chatkit.activity.LCIMConstants;
import cn.leancloud.chatkit.activity.LCIMConversationActivity;
import cn.leancloud.chatkit.cache.LCIMConversationItemCache;
import cn.leancloud.chatkit.event.ReceiverEvent;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationsQuery;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMReservedMessageType;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.tortatia.kekexili.chat.ChatProfileProvider;
import com.tortatia.kekexili.chat.ConversationListActivity;
import com.tortatia.kekexili.imageloader.GlideImageLoader;
import com.tortatia.kekexili.plugin.GeneratedPluginRegistrant2;
import com.tortatia.kekexili.plugin.StickyNotificationPlugin;
import com.meiqia.core.callback.OnInitCallback;
import com.meiqia.meiqiasdk.imageloader.MQImage;
import com.meiqia.meiqiasdk.util.MQConfig;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.meiqia.meiqiasdk.util.MQUtils;
import com.umeng.analytics.MobclickAgent;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.flutter.view.FlutterView;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends FlutterActivity implements FlutterViewProvider {
    /**
     * Notification channel used only by onReceiverEvent to push events to Dart; it stays null
     * until onCreate assigns it.
     */
    private MethodChannel channel;
    /**
     * Holds the parameters of the most recent ReceiverEvent; it is only written, in
     * onReceiverEvent.
     */
    private Map<String, Object> pendingParameters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GeneratedPluginRegistrant.registerWith(this);
        GeneratedPluginRegistrant2.registerWith(this);
        EventBus.getDefault().register(this);
        // Runs after super.onCreate so that getFlutterView returns this activity's view, which
        // ApiClient binds its channel to.
        ApiClient.init(this);
        LCChatKit.getInstance().setProfileProvider(ChatProfileProvider.getInstance(getApplicationContext()));

        // Assigned only after EventBus registration, which is why onReceiverEvent checks it for
        // null.
        channel = new MethodChannel(getFlutterView(), "samples.flutter.io/notification");
        MethodChannel chatChannel = new MethodChannel(getFlutterView(), "samples.flutter.io/chat_view");

        chatChannel.setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        try {
                            switch (call.method) {
                                case "chatView": {
                                    // The four chatView arguments are optional; an absent key
                                    // becomes null rather than failing the cast.
                                    String peerId = call.hasArgument("peerId") ? (String) call.argument("peerId") : null;
                                    String clientId = call.hasArgument("clientId") ? (String) call.argument("clientId") : null;
                                    String conversationId = call.hasArgument("conversationId") ? (String) call.argument("conversationId") : null;
                                    String tip = call.hasArgument("tip") ? (String) call.argument("tip") : null;
                                    openChatView(peerId, clientId, tip, conversationId, result);
                                    break;
                                }
                                case "chatConversationData": {
                                    // The load runs on an IO thread, and the reply is sent back on
                                    // the main thread.
                                    String type = (String) call.argument("type");
                                    String lastCovId = (String) call.argument("lastCovId");

                                    // Any error in the pipeline, such as an exception thrown while
                                    // summarizing, is answered with notImplemented rather than an
                                    // error code.
                                    loadConversations(type, lastCovId)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Consumer<Map<String, Object>>() {
                                                @Override
                                                public void accept(Map<String, Object> conversationData) throws Exception {
                                                    handleResult(conversationData);
                                                }
                                                public void handleResult(final Map<String, Object> conversationData) throws Exception {
                                                    result.success(conversationData);
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable throwable) throws Exception {
                                                    // A failed load reaches Dart as notImplemented.
                                                    result.notImplemented();
                                                }
                                            });

                                    break;
                                }
                                case "chatMessagesData": {
                                    String conversationId = (String) call.argument("conversationId");
                                    String clientId = (String) call.argument("clientId");
                                    // A new list is built for each call and filled inside the
                                    // nested callbacks, so one reply never mixes messages from two
                                    // calls.
                                    final List<Object> messages = new ArrayList<Object>();
                                    // There are three asynchronous steps: open or reuse the
                                    // client, find the conversation whose objectId equals
                                    // conversationId, then query its messages. A failure at any
                                    // step replies notImplemented.
                                    openClient(clientId, new AVIMClientCallback() {
                                        @Override
                                        public void done(AVIMClient avimClient, AVIMException e) {
                                            if (e == null) {
                                                AVIMConversationsQuery query = avimClient.getConversationsQuery();
                                                query.whereEqualTo("objectId", conversationId);
                                                query.findInBackground(new AVIMConversationQueryCallback() {
                                                    @Override
                                                    public void done(final List<AVIMConversation> list, AVIMException e) {
                                                        try {
                                                            if (e == null && null != list && !list.isEmpty()) {
                                                                if (list.size() > 0) {
                                                                    AVIMConversation conversation = list.get(0);
                                                                    // Asks for up to 300 messages of the first matching
                                                                    // conversation.
                                                                    conversation.queryMessages(300, new AVIMMessagesQueryCallback() {
                                                                        @Override
                                                                        public void done(List<AVIMMessage> list, AVIMException e) {
                                                                            if (e != null) {
                                                                                result.notImplemented();
                                                                                return;
                                                                            }
                                                                            // Only text messages from other users are returned.
                                                                            // Messages whose sender is the current user, and
                                                                            // non-text messages, are dropped.
                                                                            for (AVIMMessage msg : list) {
                                                                                if (msg != null && (msg instanceof AVIMTextMessage)) {
                                                                                    AVIMTextMessage textMsg = (AVIMTextMessage) msg;
                                                                                    if (!isSelfMessage(textMsg)) {
                                                                                        Map<String, Object> attrs = new HashMap<String, Object>();
                                                                                        // attrs falls back to an empty map, so the
                                                                                        // displayName and icon lookups below give "" instead
                                                                                        // of failing when the message has no attributes.
                                                                                        if (textMsg.getAttrs() != null) {
                                                                                            attrs = textMsg.getAttrs();
                                                                                        }
                                                                                        Map<String, Object> entry = new HashMap<String, Object>();
                                                                                        entry.put("name", attrs.get("displayName") != null ? attrs.get("displayName") : "");
                                                                                        // Type 2 marks an entry built from a message, while
                                                                                        // conversation entries in summarize use 0.
                                                                                        entry.put("type", 2);
                                                                                        entry.put("avatar", attrs.get("icon") != null ? attrs.get("icon") : "");
                                                                                        entry.put("attributes", attrs);
                                                                                        entry.put("convId", msg.getConversationId());
                                                                                        entry.put("text", getMessageText(getApplicationContext(), msg));
                                                                                        // Converts milliseconds to whole seconds and sends
                                                                                        // them as a string; for example, 1500000000123
                                                                                        // becomes "1500000000". summarize sends the same
                                                                                        // value as a number.
                                                                                        entry.put("timestamp", "" + msg.getTimestamp()/1000);
                                                                                        messages.add(entry);
                                                                                    }
                                                                                }
                                                                            }
                                                                            result.success(messages);
                                                                        }
                                                                    });
                                                                }
                                                            } else {
                                                                // A failed query or no match reaches Dart as notImplemented.
                                                                result.notImplemented();
                                                            }
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                            result.notImplemented();
                                                        }
                                                    }
                                                });
                                            } else {
                                                result.notImplemented();
                                            }
                                        }
                                    });

                                    break;
                                }
                                case "conversationView": {
                                    String clientId = (String) call.argument("clientId");
                                    // The reply is sent only after the client is ready and the
                                    // list screen has been started.
                                    openConversationList(clientId, result);
                                    break;
                                }
                                case "linkLearnCould": {
                                    String userId = (String) call.argument("userId");
                                    // A null or empty userId removes the binding from the
                                    // installation instead of storing it.
                                    registerUserId(result, userId);
                                    break;
                                }
                                case "method_init_learncould": {
                                    String clientId = (String) call.argument("clientId");
                                    // A null or empty clientId closes the chat session instead of
                                    // opening one.
                                    connectLeanCloud(clientId, result);
                                    break;
                                }
                                case "meiqia":
                                    initMeiqia();
                                    // The reply is sent at once, before the asynchronous
                                    // MQConfig.init reports success or failure.
                                    result.notImplemented();
                                    break;
                                default:
                                    // Unknown method names reach this branch and get no reply on
                                    // result.
                                    break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // This catches only exceptions thrown while a case is being
                            // dispatched. Failures inside later callbacks are handled by those
                            // callbacks.
                            result.notImplemented();
                        }
                    }
                }
        );

        // Saves the device installation and sets MainActivity as the default activity for push
        // notifications. registerUserId later adds a userId to this same installation.
        AVInstallation.getCurrentInstallation().saveInBackground();
        PushService.setDefaultPushCallback(this, MainActivity.class);
    }

    /**
     * Starts the chat kit's conversation screen once a client is available, then replies "" to
     * Dart.
     */
    private void openChatView(String peerId, String clientId, String tip, final String conversationId, final MethodChannel.Result result) {
        openClient(clientId, new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                Intent intent = new Intent(MainActivity.this, LCIMConversationActivity.class);
                // conversationId takes precedence, and peerId is used only when no conversationId
                // was passed.
                if (conversationId != null) {
                    intent.putExtra(LCIMConstants.CONVERSATION_ID, conversationId);
                } else {
                    intent.putExtra(LCIMConstants.PEER_ID, peerId);
                }
                intent.putExtra(LCIMConstants.TIP, tip);
                startActivity(intent);
                result.success("");
            }
        });
    }

    /**
     * Emits the cached conversation ids sorted relative to lastCovId. Each id is resolved into a
     * conversation, the results are collected with toList, and they are summarized into a single
     * map. type chooses which conversations are included.
     */
    private Single<Map<String, Object>> loadConversations(final String type, final String lastCovId) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> observableEmitter) throws Exception {
                LCIMConversationItemCache itemCache = LCIMConversationItemCache.getInstance();
                List<String> conversationIds = itemCache.getSortedConversationList(lastCovId);
                for (String conversationId : conversationIds) {
                    observableEmitter.onNext(conversationId);
                }
                observableEmitter.onComplete();
            }
        }).flatMap(new Function<String, ObservableSource<AVIMConversation>>() {
            @Override
            public ObservableSource<AVIMConversation> apply(String conversationId) throws Exception {
                return toConversation(conversationId);
            }

            public ObservableSource<AVIMConversation> toConversation(final String conversationId) throws Exception {
                return Observable.create(new ObservableOnSubscribe<AVIMConversation>() {
                    @Override
                    public void subscribe(final ObservableEmitter<AVIMConversation> observableEmitter) throws Exception {
                        // Each branch of this method calls onComplete, which toList needs before
                        // it can emit.
                        final AVIMConversation conversation = LCChatKit.getInstance().getClient().getConversation(conversationId);
                        // Ids the client cannot resolve are skipped without an error.
                        if (conversation == null) {
                            observableEmitter.onComplete();
                        } else {
                            // A conversation that already knows its members is used as it is. One
                            // with no members is fetched first, and it is dropped silently if the
                            // fetch fails.
                            if (conversation.getMembers() != null && conversation.getMembers().size() > 0) {
                                observableEmitter.onNext(conversation);
                                observableEmitter.onComplete();
                            } else {
                                conversation.fetchInfoInBackground(new AVIMConversationCallback() {
                                    @Override
                                    public void done(AVIMException e) {
                                        if (e == null) {
                                            observableEmitter.onNext(conversation);
                                        }
                                        observableEmitter.onComplete();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }).toList().map(new Function<List<AVIMConversation>, Map<String, Object>>() {
            @Override
            public Map<String, Object> apply(List<AVIMConversation> avimConversations) throws Exception {
                return summarize(avimConversations);
            }

            // Sorts conversations into three outcomes. Those flagged sys add only their id to
            // sysArray, whatever the type. Those with more than two members become entries only
            // when type is "message". All others, with two or fewer members or a null member list,
            // become entries only when type is "notice". Transient conversations never become
            // entries. For example, with type "notice", a sys conversation, a two-member one with
            // 3 unread and a five-member one give sysArray with one id, one entry and unreadCount
            // 3.
            public Map<String, Object> summarize(List<AVIMConversation> conversations) throws Exception {
                List<Object> dataArray = new ArrayList<>();
                List<Object> sysArray = new ArrayList<>();
                // The total counts unread messages only from conversations that became entries,
                // not those in sysArray or those skipped.
                int unreadCount = 0;
                for (AVIMConversation conv : conversations) {
                    if (conv == null) {
                        continue;
                    }
                    final AVIMMessage lastMsg = conv.getLastMessage();
                    // Stays 0 when the conversation has no last message. getMessageText then also
                    // gives "" for the text.
                    long timestamp = 0;
                    if (lastMsg != null) {
                        timestamp = lastMsg.getTimestamp()/1000;
                    }
                    if (conv.get("sys") != null && (boolean) conv.get("sys")) {
                        sysArray.add(conv.getConversationId());
                    } else {
                        // The size check is repeated in the inner condition, so only type and
                        // transience decide the outcome within this branch.
                        if (conv.getMembers() != null && conv.getMembers().size() > 2) {
                            if (conv.getMembers().size() > 2 && "message".equals(type)) {
                                if (!conv.isTransient()) {
                                    unreadCount += conv.getUnreadMessagesCount();
                                    Map<String, Object> entry = new HashMap<String, Object>();
                                    entry.put("name", conv.getName() != null ? conv.getName() : "");
                                    entry.put("type", 0);
                                    entry.put("avatar", "");
                                    // getPeerId resolves only two-member conversations, so in this
                                    // branch, where there are more than two members, it always
                                    // gives "".
                                    entry.put("peerId", getPeerId(conv));
                                    entry.put("convId", conv.getConversationId());
                                    entry.put("text", getMessageText(getApplicationContext(), lastMsg));
                                    entry.put("jobName", "");
                                    entry.put("companyName", "");
                                    entry.put("timestamp", timestamp);
                                    entry.put("unreadCount", conv.getUnreadMessagesCount());
                                    entry.put("mentioned", conv.unreadMessagesMentioned());
                                    dataArray.add(entry);
                                }
                            }
                        } else {
                            // This branch also takes conversations whose member list is null, and
                            // getPeerId gives "" for those.
                            if ("notice".equals(type)) {
                                if (!conv.isTransient()) {
                                    unreadCount += conv.getUnreadMessagesCount();
                                    Map<String, Object> entry = new HashMap<String, Object>();
                                    entry.put("name", conv.getName() != null ? conv.getName() : "");
                                    entry.put("type", 0);
                                    entry.put("avatar", "");
                                    entry.put("peerId", getPeerId(conv));
                                    entry.put("convId", conv.getConversationId());
                                    entry.put("text", getMessageText(getApplicationContext(), lastMsg));
                                    // Only notice entries carry jobName and companyName, read from
                                    // conversation attributes and defaulting to "".
                                    entry.put("jobName", conv.getAttribute("jobName") != null ? conv.getAttribute("jobName") : "");
                                    entry.put("companyName", conv.getAttribute("companyName") != null ? conv.getAttribute("companyName") : "");
                                    entry.put("timestamp", timestamp);
                                    entry.put("unreadCount", conv.getUnreadMessagesCount());
                                    entry.put("mentioned", conv.unreadMessagesMentioned());
                                    dataArray.add(entry);
                                }
                            }
                        }
                    }
                }
                // Both lists are always present in the reply, possibly empty, along with the
                // unread total.
                Map<String, Object> result = new HashMap<>();
                result.put("dataArray", dataArray);
                result.put("sysArray", sysArray);
                result.put("unreadCount", unreadCount);
                return result;
            }
        });
    }

    /**
     * Request code 110 is what onRequestPermissionsResult matches on. When permission is already
     * granted, the chat opens directly.
     */
    private void requestStoragePermission() {
        // 申请文件读写权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
        } else {
            startMeiqiaChat();
        }
    }

    private void startMeiqiaChat() {
        // 启动美洽客服对话界面
        Intent intent = new MQIntentBuilder(this).build();
        startActivity(intent);
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When permission is granted, this calls requestStoragePermission again, which now finds
        // it granted and starts the chat. A denial or an empty result array shows the
        // no-permission message instead.
        if (requestCode == 110) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
            } else {
                // 无法获取相关权限，影响用户体验，做出适当的提示
                MQUtils.show(this, R.string.mq_sdcard_no_permission);
            }
        }
    }

    /**
     * The image loader is set before MQConfig.init. A successful init leads to the permission
     * check, and from there to the chat screen.
     */
    private void initMeiqia() {
        MQImage.setImageLoader(new GlideImageLoader());
        MQConfig.init(this, "YOUR_MEIQIA_APP_KEY", new OnInitCallback() {
            @Override
            public void onSuccess(String clientId) {
                requestStoragePermission();
                Toast.makeText(MainActivity.this,"init success",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.makeText(MainActivity.this,"int failure",Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void registerUserId(final MethodChannel.Result result, String userId) {
        AVInstallation installation = AVInstallation.getCurrentInstallation();
        if (userId == null || "".equals(userId)) {
            installation.remove("userId");
        } else {
            installation.put("userId", userId);
        }
        // The reply is sent only after the save finishes. On failure, the library error code
        // travels as the error details.
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // Any exception thrown while replying is printed and not passed on to the SDK
                // callback.
                try {
                    if (e == null) {
                        result.success("success");
                    } else {
                        result.error("error", e.getMessage(), e.getCode());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void connectLeanCloud(final String clientId, final MethodChannel.Result result) {
        AVIMClientCallback callback = new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                try {
                    if (e != null) {
                        // Error replies use the exception message as the code, its toString as the
                        // message, and the clientId as details.
                        result.error(e.getMessage(), e.toString(),clientId);
                    } else {
                        result.success("success");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        };
        if (clientId == null || "".equals(clientId)) {
            LCChatKit.getInstance().close(callback);
        } else {
            LCChatKit.getInstance().open(clientId, callback);
        }
    }

    /**
     * Like openChatView, this waits for a client before starting the screen and replying "".
     */
    private void openConversationList(final String clientId, final MethodChannel.Result result) {
        openClient(clientId, new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                Intent intent = new Intent(MainActivity.this, ConversationListActivity.class);
                startActivity(intent);
                result.success("");
            }
        });
    }

    /**
     * Runs on the main thread, where the Flutter channel is used. The same parameter map is
     * stored, handed to StickyNotificationPlugin and sent to Dart as leanCloudNotification. Events
     * that arrive while channel is still null are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiverEvent(ReceiverEvent event) {
        if (channel != null) {
            pendingParameters = event.parameter;
            StickyNotificationPlugin.getInstance().setStickyData(pendingParameters);
            channel.invokeMethod("leanCloudNotification", event.parameter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the activity is torn down, matching the registration in onCreate, so
        // that EventBus no longer holds or calls this activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public FlutterView provideFlutterView() {
        return getFlutterView();
    }

    /**
     * 获取消息纯文本内容
     */
    public static CharSequence getMessageText(Context context, AVIMMessage lcimMessage) {
        // A null message, such as a conversation's missing last message, gives "".
        if (null != lcimMessage) {
            if (lcimMessage instanceof AVIMTypedMessage) {
                AVIMReservedMessageType messageType = AVIMReservedMessageType.getAVIMReservedMessageType(((AVIMTypedMessage) lcimMessage).getMessageType());
                switch (messageType) {
                    case TextMessageType:
                        // 文本消息，直接把内容取出来
                        return ((AVIMTextMessage) lcimMessage).getText();
                    case ImageMessageType:
                        // 图片消息，显示「图片」
                        return context.getString(R.string.lcim_message_shorthand_image);
                    case LocationMessageType:
                        // 位置消息，显示「位置」
                        return context.getString(R.string.lcim_message_shorthand_location);
                    case AudioMessageType:
                        // 语音消息，显示「语音」
                        return context.getString(R.string.lcim_message_shorthand_audio);
                    default:
                        String shorthand = "";
                        if (lcimMessage instanceof LCChatMessageInterface) {
                            // 自定义类型的消息，SDK 没法解析，需要从消息中获取
                            // 如果既不是 SDK 预定义的类型，也不是自定义消息，则只能显示「未知消息」了
                            shorthand = ((LCChatMessageInterface) lcimMessage).getShorthand();
                        }
                        return TextUtils.isEmpty(shorthand) ?
                                context.getString(R.string.lcim_message_shorthand_unknown) : shorthand;
                }
            } else {
                // 非 AVIMTypedMessage 类型的消息，直接获取内容显示
                return lcimMessage.getContent();
            }
        }
        return "";
    }

    /**
     * Returns true only when the sender id equals the current chat kit user id. A message with no
     * sender counts as not the user's own.
     */
    public boolean isSelfMessage(AVIMTypedMessage message) {
        String selfId = LCChatKit.getInstance().getCurrentUserId();
        return null != message.getFrom() && message.getFrom().equals(selfId);
    }

    /**
     * Gives the other member of a two-member conversation. Any other size, or no members, gives
     * "". For example, with members a and b and current user a, the result is b. If the current
     * user is not a member, the first id in HashSet order is returned.
     */
    private static String getPeerId(AVIMConversation conv) {
        if (conv == null || conv.getMembers() == null || conv.getMembers().size() != 2) {
            return "";
        }
        String selfId = LCChatKit.getInstance().getCurrentUserId();

        Set<String> set = new HashSet<>(conv.getMembers());

        if (set.contains(selfId)) {
            set.remove(selfId);
        }
        for (String peerId : set) {
            return peerId;
        }
        return "";
    }

    /**
     * When the chat kit already has a client, the callback runs at once on the calling thread with
     * a null exception and clientId is ignored. Otherwise a client is opened for clientId and the
     * callback runs when that finishes.
     */
    public static void openClient(String clientId, AVIMClientCallback callback) {
        if (LCChatKit.getInstance().getClient() == null) {
            LCChatKit.getInstance().open(clientId, callback);
        } else {
            callback.done(LCChatKit.getInstance().getClient(), null);
        }
    }
}
