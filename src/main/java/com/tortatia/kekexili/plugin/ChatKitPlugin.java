/*
 * Bridges a Flutter method channel to the LCChatKit instant-messaging client. onMethodCall sends
 * each named call to a handler that reads a map of arguments and answers the Flutter Result,
 * usually from an asynchronous SDK callback. The handlers share mutable state: the open
 * conversation and its chat adapter (set by openConversation and then used by send, mute, recall,
 * close and incoming-message handling), the voice recorder, the map of waiting playback results,
 * and a flag that stops the server conversation sync after its first success. Incoming messages
 * arrive through EventBus subscriptions and are pushed back to Flutter over the channel.
 * toMessageMap and loadConversations flatten messages and conversations into maps before they
 * cross the channel.
 */
package com.tortatia.kekexili.plugin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.LCChatMessageInterface;
import cn.leancloud.chatkit.adapter.LCIMChatAdapter;
import cn.leancloud.chatkit.cache.LCIMConversationItemCache;
import cn.leancloud.chatkit.event.LCIMIMTypeMessageEvent;
import cn.leancloud.chatkit.event.LCIMMessageUpdateEvent;
import cn.leancloud.chatkit.event.LCIMMessageUpdatedEvent;
import cn.leancloud.chatkit.event.ReceiverEvent;
import cn.leancloud.chatkit.utils.LCIMLogUtils;
import cn.leancloud.chatkit.utils.LCIMNotificationUtils;
import cn.leancloud.chatkit.utils.LCIMPathUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationsQuery;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageManagerHelper;
import com.avos.avoscloud.im.v2.AVIMReservedMessageType;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessageRecalledCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMAudioMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMRecalledMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import com.tortatia.kekexili.R;
import com.tortatia.kekexili.chat.AudioPlayer;
import com.tortatia.kekexili.chat.FileDownloader;
import com.tortatia.kekexili.chat.VoiceRecorder;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 插件实现类
 */

public class ChatKitPlugin extends ChannelPlugin implements PluginRegistry.RequestPermissionsResultListener {

    /**
     * Cleared only when syncConversations gets a successful server reply. After that,
     * loadConversations reads the local conversation cache alone and does not query the server
     * again for the life of this object.
     */
    boolean needFetchConversations = true;

    /**
     * Flutter results waiting for audio playback to stop or finish, keyed by audio path. A second
     * request for the same path replaces the earlier entry, which is answered with the path first.
     */
    Map<String, MethodChannel.Result> pendingResults = new HashMap<>();

    protected ChatKitPlugin(String pluginName) {
        super(pluginName);
    }

    @Override
    public String getChannelName() {
        return "chat_kit_plugin";
    }

    @Override
    public void register(PluginRegistry registry) {
        // The request-permission listener is added after super.register, because the registrar
        // field is used right after that call.
        super.register(registry);
        // Without this listener, onRequestPermissionsResult never sees the answer to the
        // RECORD_AUDIO request made by checkPermission.
        registrar.addRequestPermissionsResultListener(this);
        // Subscribes this instance so the @Subscribe onEvent methods receive message events;
        // without it, incoming messages never reach Flutter.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Method names are matched exactly. An unknown name falls through the switch and its
        // Result is not answered.
        switch (methodCall.method) {
            case "login_learncould":
                login(methodCall.arguments, result);
                break;
            case "logout_learncould":
                logout(methodCall.arguments, result);
                break;
            case "bind_client":
                bindInstallation(methodCall.arguments, result);
                break;
            case "open_conversation":
                openConversation(methodCall.arguments, result);
                break;
            case "close_conversation":
                closeConversation(methodCall.arguments, result);
                break;
            case "conversation_list":
                getConversationList(methodCall.arguments, result);
                break;
            case "query_message":
                queryMessages(methodCall.arguments, result);
                break;
            case "send_message":
                sendMessage(methodCall.arguments, result);
                break;
            case "recall_message":
                recallMessage(methodCall.arguments, result);
                break;
            case "mute_change":
                changeMute(methodCall.arguments, result);
                break;
            case "record_voice":
                handleRecordVoice(methodCall.arguments, result);
                break;
            case "player_voice":
                playVoice(methodCall.arguments, result);
                break;
        }
    }

    /**
     * Chooses the audio source in order: a local voicePath wins; otherwise a voiceURL is played
     * from the per-message cache file if that file exists. If the file is missing, a download to
     * the cache path is started and the URL itself is handed to the player. With neither key, or
     * with no activity attached, nothing is played and no reply is sent.
     */
    private void playVoice(Object arguments, final MethodChannel.Result result) {
        Map<String, Object> params = (Map<String, Object>) arguments;
        String messageId = params.containsKey("messageId") ? (String)params.get("messageId") : null;
        String voicePath = params.containsKey("voicePath") ? (String)params.get("voicePath") : null;
        String voiceURL = params.containsKey("voiceURL") ? (String)params.get("voiceURL") : null;

        if (voicePath != null) {
            playAudio(voicePath, result);
        } else if (voiceURL != null && activity != null) {
            // The cache path is derived from messageId, so a later play of the same message finds
            // the downloaded file and skips the URL.
            String localPath = LCIMPathUtils.getAudioCachePath(activity, messageId);
            File audioFile = new File(localPath);
            if (!audioFile.exists()) {
                FileDownloader.download(voiceURL, localPath);
                // This play gets the URL rather than localPath; only later plays use the cached
                // file.
                playAudio(voiceURL, result);
            } else {
                playAudio(localPath, result);
            }
        }
    }

    /**
     * Works as a play/stop toggle whose Result is answered only when playback ends: on natural
     * completion, or when a later call stops it. Trace with path A: the first call stores rA and
     * plays A. A second call on A replaces rA with rA2 and answers rA with "A" at once. Because A
     * is playing, the player stops and rA2 gets "A". A call on B while A plays stops A, answers
     * A's waiter, then plays B.
     */
    private void playAudio(String path, final MethodChannel.Result result) {
        // put returns any earlier waiter stored under the same path. That waiter is answered now
        // so it is not left pending once the new one replaces it.
        MethodChannel.Result earlier = pendingResults.put(path, result);
        if (earlier != null) {
            earlier.success(path);
        }
        // The single player listener is replaced on every call. On completion, it answers
        // whichever waiter is stored under the player's current path.
        AudioPlayer.getInstance().setListener(new AudioPlayer.PlaybackCompletionListener() {
            @Override
            public void onComplete() {
                flushPendingResult();
            }
        });
        // Same path as the player's current one: a playing track is stopped and its waiter
        // answered, while a stopped or finished track is started again.
        if (path.equals(AudioPlayer.getInstance().getCurrentPath())) {
            if (AudioPlayer.getInstance().isPlaying()) {
                AudioPlayer.getInstance().stop();
                flushPendingResult();
            } else {
                AudioPlayer.getInstance().play(path);
            }
        } else {
            // A different track that is still playing is stopped, and its waiter answered, before
            // play(path) runs. getCurrentPath() is read while it still names the old track.
            if (AudioPlayer.getInstance().isPlaying()) {
                AudioPlayer.getInstance().stop();
                flushPendingResult();
            }
            AudioPlayer.getInstance().play(path);
        }
    }

    /**
     * Answers the waiter stored under the path the player reports as current, replying with that
     * path, and removes it from the map. If no waiter is stored under that path, it does nothing.
     */
    private void flushPendingResult() {
        if (pendingResults.containsKey(AudioPlayer.getInstance().getCurrentPath())) {
            pendingResults.get(AudioPlayer.getInstance().getCurrentPath()).success(AudioPlayer.getInstance().getCurrentPath());
            pendingResults.remove(AudioPlayer.getInstance().getCurrentPath());
        }
    }

    /**
     * Holds the recording in progress between start and confirm or cancel. It is reset to null
     * after either one, so the next start builds a new recorder with a fresh target file.
     */
    protected VoiceRecorder recorder;

    /**
     * Acts on the conversation field set by openConversation. isMute must be the string "mute" or
     * "unMute"; any other value answers "error". An SDK failure also answers "error", and success
     * answers "succeed".
     */
    private void changeMute(Object arguments, final MethodChannel.Result result) {
        Map<String, Object> params = (Map<String, Object>) arguments;
        String conversationId = params.containsKey("conversationId") ? (String)params.get("conversationId") : null;
        String muteOption = params.containsKey("isMute") ? (String)params.get("isMute") : null;

        if (muteOption.equals("mute")) {
            conversation.mute(new AVIMConversationCallback() {
                @Override
                public void done(AVIMException e) {
                    if (e == null) {
                        result.success("succeed");
                    } else {
                        result.success("error");
                    }
                }
            });
        } else if (muteOption.equals("unMute")) {
            conversation.unmute(new AVIMConversationCallback() {
                @Override
                public void done(AVIMException e) {
                    if (e == null) {
                        result.success("succeed");
                    } else {
                        result.success("error");
                    }
                }
            });
        } else {
            result.success("error");
        }

    }

    /**
     * status drives a three-step protocol: startRecordVoice, then either cancelRecordVoice or
     * confirmRecordVoice. Start and cancel reply "success" at once, even while the permission
     * prompt is still showing. Confirm replies only after the recorder reports its finished file.
     */
    private void handleRecordVoice(Object arguments, MethodChannel.Result result) {
        Map<String, Object> params = (Map<String, Object>) arguments;

        String status = params.containsKey("status") ? (String)params.get("status") : null;

        switch (status) {
            case "startRecordVoice":
                startRecordVoice();
                result.success("success");
                break;
            case "cancelRecordVoice":
                cancelRecordVoice();
                result.success("success");
                break;
            case "confirmRecordVoice":
                finishRecordVoice(result);
                break;
        }

    }

    /**
     * The callback is installed before stop() so that onFinished, which stopping the recorder
     * triggers, reaches this Result. A positive duration replies a map with audioDuration and
     * audioPath. A zero or negative duration replies an error carrying filePath as message and
     * details, when an activity is attached. Without a recorder, the reply is a "no recording"
     * error.
     */
    private void finishRecordVoice(final MethodChannel.Result result) {
        if (null != recorder) {
            recorder.setRecordCallback(new VoiceRecorder.RecordCallback() {
                @Override
                public void onRecordStart() {

                }

                @Override
                public void onFinished(long duration, String filePath) {
                    if (duration > 0) {
                        if (null != result) {
                            Map<String, Object> audioParams = new HashMap<String, Object>();
                            audioParams.put("audioDuration", duration);
                            audioParams.put("audioPath", recorder.getRecordedPath());
                            result.success(audioParams);
                        }
                    } else {
                        if (null != activity) {
                            result.error("error", filePath, filePath);
                        }
                    }
                    // Clearing the field here makes the next startRecordVoice build a new
                    // VoiceRecorder rather than reuse this one.
                    recorder = null;
                }
            });
            recorder.stop();
        } else {
            result.error("error", "no recording", null);
        }
    }


    /**
     * A cancel with no recorder in progress does nothing. After a cancel, the recorder is dropped
     * so a later confirm answers "no recording".
     */
    private void cancelRecordVoice() {
        if (null != recorder) {
            recorder.cancel();
            recorder = null;
        }
    }

    /**
     * On Android M and later, without RECORD_AUDIO granted, this only requests the permission. The
     * callback is not kept, so the grant just shows a toast and recording starts on the next start
     * request.
     */
    private void startRecordVoice() {
        checkPermission(Manifest.permission.RECORD_AUDIO, 110, new PermissionCallback() {
            @Override
            public void onGranted() {
                startRecording();
            }
        });
    }

    /**
     * Stops any audio that is playing, so playback and recording never overlap. A time-based
     * target path is computed on every call but used only when a new recorder is created; an
     * existing recorder keeps its own target.
     */
    private void startRecording() {
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stop();
        }
        String audioTarget = LCIMPathUtils.getRecordPathByCurrentTime(activity);
        if (null == recorder) {
            recorder = new VoiceRecorder(audioTarget);
        }
        recorder.start();
    }

    /**
     * Below Android M, permissions are granted at install time, so the callback runs at once.
     * requestCode 110 is the value onRequestPermissionsResult matches for the recording toast.
     */
    private void checkPermission(final String permission, final int requestCode, final PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermission(permission)) {
            requestPermission(permission, requestCode);
        } else {
            if (null != callback) {
                callback.onGranted();
            }
        }
    }

    private void requestPermission(final String permission, final int requestCode) {
        final String[] permissions = {permission};
        // Activity.requestPermissions exists only from API 23. It is reached from the M-and-later
        // branch of checkPermission and from a denial in onRequestPermissionsResult.
        activity.requestPermissions(permissions, requestCode);
    }

    private boolean hasPermission(final String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requires a conversation opened through openConversation; otherwise it replies error code
     * "412". The payload is chosen by which key is present: text before photoPath before
     * audioPath. With none of the three, no reply is sent. Each type-specific sender gives the
     * reply itself.
     */
    private void sendMessage(Object arguments, final MethodChannel.Result result) {
        Map<String, Object> params = (Map<String, Object>) arguments;
        // Send with Text
        String text = params.containsKey("text") ? params.get("text").toString() : null;
        String mediaType = params.containsKey("mediaType") ? params.get("mediaType").toString() : null;
        // Send with AUDIO
        String audioPath = params.containsKey("audioPath") ? params.get("audioPath").toString() : null;
        // Send with IMAGE
        String photoPath = params.containsKey("photoPath") ? params.get("photoPath").toString() : null;
        if (conversation == null || conversation.getConversationId() == null) {
            result.error("412", "convId not found!", params);
            return;
        }

        AVIMConversationCallback sendCallback = new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                result.success("success");
            }
        };
        if (text != null) {
            sendTextMessage(conversation.getConversationId(), text, sendCallback, result);
        } else if (photoPath != null) {
            sendImageMessage(conversation.getConversationId(), photoPath, sendCallback, result);
        } else if (audioPath != null) {
            sendAudioMessage(conversation.getConversationId(), audioPath, sendCallback, result);
        }
    }

    /**
     * On success, replies a one-element list holding the sent message's map, in the same shape as
     * query_message results, so Flutter can append it directly.
     */
    protected void sendTextMessage(final String conversationId, String content, AVIMConversationCallback callback, final MethodChannel.Result result) {
        final AVIMTextMessage textMessage = new AVIMTextMessage();
        textMessage.setText(content);
        sendToConversation(conversationId, textMessage, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                if (e == null) {
                    List<Map<String, Object>> messageMaps = new ArrayList<>();
                    messageMaps.add(toMessageMap(textMessage));
                    result.success(messageMaps);
                } else {
                    result.success("success");
                }
            }
        });
    }

    /**
     * Building the message reads the file and may throw IOException; that case is logged and
     * replies with an error.
     */
    protected void sendImageMessage(final String conversationId, String imagePath, AVIMConversationCallback callback, final MethodChannel.Result result) {
        try {
            // The image message is built from a local file path; the catch below handles a file
            // that cannot be read.
            final AVIMImageMessage message = new AVIMImageMessage(imagePath);
            sendToConversation(conversationId, message, new AVIMConversationCallback() {
                @Override
                public void done(AVIMException e) {
                    if (e == null) {
                        List<Map<String, Object>> messageMaps = new ArrayList<>();
                        messageMaps.add(toMessageMap(message));
                        // A list with the one sent message's map, the same reply shape as for text
                        // and audio.
                        result.success(messageMaps);
                    } else {
                        result.success("success");
                    }
                }
            });
        } catch (IOException e) {
            LCIMLogUtils.logException(e);
            result.error("error", e.getMessage(), null);
        }
    }

    /**
     * Mirrors sendImageMessage: building the audio message from audioPath may throw IOException,
     * which is logged and answered with an error. A successful send replies a one-element list
     * with the message map.
     */
    protected void sendAudioMessage(final String conversationId, String audioPath, AVIMConversationCallback callback, final MethodChannel.Result result) {
        try {
            final AVIMAudioMessage message = new AVIMAudioMessage(audioPath);
            sendToConversation(conversationId, message, new AVIMConversationCallback() {
                @Override
                public void done(AVIMException e) {
                    if (e == null) {
                        List<Map<String, Object>> messageMaps = new ArrayList<>();
                        messageMaps.add(toMessageMap(message));
                        result.success(messageMaps);
                    } else {
                        result.success("success");
                    }
                }
            });
        } catch (IOException e) {
            LCIMLogUtils.logException(e);
            result.error("error", e.getMessage(), null);
        }

    }

    /**
     * Looks the conversation up by id through the chat kit's client, not through the conversation
     * field. This needs a client opened by login first.
     */
    public void sendToConversation(String conversationId, AVIMMessage message, AVIMConversationCallback callback) {
        final AVIMConversation newConversation = LCChatKit.getInstance().getClient().getConversation(conversationId);
        newConversation.sendMessage(message, callback);
    }

    /**
     * With a messageId, fetches a page of 20 anchored at that message and its timestamp, which
     * must then parse as a long. Without a messageId, it fetches the latest 20. A missing convId
     * replies error "412", and null arguments reply "success".
     */
    private void queryMessages(Object arguments, final MethodChannel.Result result) {
        if (arguments != null) {
            Map<String, Object> params = (Map<String, Object>) arguments;

            String messageId = params.containsKey("messageId") ? params.get("messageId").toString() : null;
            String timestamp = params.containsKey("timestamp") ? params.get("timestamp").toString() : null;
            String convId = params.containsKey("convId") ? params.get("convId").toString() : null;

            if (convId == null) {
                result.error("412", "convId not found", params);
                return;
            }

            AVIMConversation conversation = LCChatKit.getInstance().getClient().getConversation(convId);

            AVIMMessagesQueryCallback messagesQueryCallback = new AVIMMessagesQueryCallback() {
                @Override
                public void done(List<AVIMMessage> list, AVIMException e) {
                    // Succeeds only if the query had no error and the page does not begin with the
                    // anchor message itself. Example: Flutter passes its oldest shown message
                    // "m1"; a page whose first id is "m1" yields no new history, so an empty list
                    // is sent. An empty page also passes and replies an empty list.
                    if (e == null && (list.size() > 0 ? !list.get(0).getMessageId().equals(messageId) : true)) {

                        List<Map<String, Object>> messageMaps = new ArrayList<Map<String, Object>>();
                        for (AVIMMessage message : list) {
                            Log.e("AVIMMessage:", message.toString());
                            Map<String, Object> msg = toMessageMap(message);
                            // Messages that toMessageMap cannot turn into a typed message come
                            // back as null and are left out.
                            if (msg != null) {
                                messageMaps.add(msg);
                            }
                        }
                        result.success(messageMaps);
                    } else {
                        result.success(new ArrayList<>());
                    }
                }
            };


            if (messageId != null) {
                conversation.queryMessages(messageId, Long.parseLong(timestamp), 20, messagesQueryCallback);
            } else {
                conversation.queryMessages(20, messagesQueryCallback);
            }
        } else {
            result.success("success");
        }

    }


    /**
     * Parses raw content into a typed message and flattens it. ownerType is 2 for messages sent by
     * the current user and 1 otherwise; userId and senderId both carry the sender id. Audio adds
     * duration, local path and URL; image adds its file URL; text adds its body and attributes. A
     * message that is not typed after parsing yields null.
     */
    private Map<String, Object> toMessageMap(AVIMMessage message) {
        message = AVIMMessageManagerHelper.parseTypedMessage(message);
        if (message instanceof AVIMTypedMessage) {
            AVIMTypedMessage typeMsg = (AVIMTypedMessage) message;
            Map<String, Object> props = new HashMap<String, Object>();
            props.put("mediaType", typeMsg.getMessageType());
            props.put("ownerType", (isFromCurrentUser(typeMsg) ? 2 : 1));
            props.put("userId", typeMsg.getFrom());
            props.put("messageId", typeMsg.getMessageId());
            props.put("senderId", typeMsg.getFrom());
            props.put("conversationId", typeMsg.getConversationId());
            props.put("messageReadState", typeMsg.getMessageStatus().getStatusCode());
            props.put("timestamp", typeMsg.getTimestamp());

            if (typeMsg instanceof AVIMAudioMessage) {
                AVIMAudioMessage audioMessage = (AVIMAudioMessage) typeMsg;
                props.put("voiceDuration", audioMessage.getDuration());
                props.put("voicePath", audioMessage.getLocalFilePath());
                props.put("voiceURL", audioMessage.getFileUrl());
            } else if (typeMsg instanceof AVIMImageMessage) {
                AVIMImageMessage imageMessage = (AVIMImageMessage) typeMsg;
                props.put("originPhotoURL", imageMessage.getFileUrl());
            } else if (typeMsg instanceof AVIMTextMessage) {
                AVIMTextMessage textMessage = (AVIMTextMessage) typeMsg;
                props.put("text", textMessage.getText());
                props.put("attr", textMessage.getAttrs());
            }
            return props;
        } else {
            return null;
        }
    }

    /**
     * type picks which list is built ("notice" or "message"); the paging id is read from the key
     * "lastCovId". Loading runs on the io scheduler and the reply is sent on the main thread. Any
     * error in the pipeline replies "error".
     */
    private void getConversationList(final Object arguments, final MethodChannel.Result result) {
        Map<String, Object> params = (Map<String, Object>) arguments;
        String convType = (String)params.get("type");
        String lastConvId = (String)params.get("lastCovId");

        loadConversations(convType, lastConvId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Map<String, Object>>() {
            @Override
            public void accept(Map<String, Object> conversationsMap) throws Exception {
                result.success(conversationsMap);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                result.success("error");
            }
        });

    }

    /**
     * syncConversations only starts a background query and does not wait for it, so this pipeline
     * reads the cache as it stands, for example as seeded by login. The sync posts a ReceiverEvent
     * when its results are stored. Each cached id is resolved to a conversation, and its info is
     * fetched if the member list is empty. flatMap merges inner results as they complete, so the
     * list order can differ from the cache order when some fetches run asynchronously.
     */
    private Single<Map<String, Object>> loadConversations(final String convType, final String lastConvId) {
        syncConversations();

        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // The ids come from the local cache as returned for lastConvId; one onNext per id,
                // then completion.
                for (String convId : LCIMConversationItemCache.getInstance().getSortedConversationList(lastConvId)) {
                    emitter.onNext(convId);
                }
                emitter.onComplete();
            }
        }).flatMap(new Function<String, ObservableSource<AVIMConversation>>() {
            @Override
            public ObservableSource<AVIMConversation> apply(final String convId) throws Exception {
                return Observable.create(new ObservableOnSubscribe<AVIMConversation>() {
                    @Override
                    public void subscribe(final ObservableEmitter<AVIMConversation> emitter) throws Exception {
                        final AVIMConversation conversation = LCChatKit.getInstance().getClient().getConversation(convId);
                        // An id the client cannot resolve completes empty, so that conversation is
                        // dropped from the list.
                        if (null == conversation) {
                            emitter.onComplete();
                        } else if (conversation.getMembers() != null && conversation.getMembers().size() > 0) {
                            emitter.onNext(conversation);
                            emitter.onComplete();
                        } else {
                            // A failed info fetch completes without emitting. That conversation is
                            // left out instead of failing the whole list.
                            conversation.fetchInfoInBackground(new AVIMConversationCallback() {
                                @Override
                                public void done(AVIMException e) {
                                    if (null == e) {
                                        emitter.onNext(conversation);
                                    }
                                    emitter.onComplete();
                                }
                            });
                        }
                    }
                });
            }
        }).toList().map(new Function<List<AVIMConversation>, Map<String, Object>>() {
            @Override
            public Map<String, Object> apply(List<AVIMConversation> conversations) throws Exception {
                List<Map<String, Object>> dataArray = new ArrayList<Map<String, Object>>();
                List<String> sysArray = new ArrayList<String>();
                int unreadCount = 0;
                for (AVIMConversation conversation: conversations) {
                    AVIMMessage lastMessage = conversation.getLastMessage();
                    // Converted from milliseconds to seconds: 1700000123456 becomes 1700000123. A
                    // conversation with no last message gets 0.
                    long timestamp = (null != conversation.getLastMessageAt()) ? (conversation.getLastMessageAt().getTime() / 1000) : 0;
                    // Conversations flagged "sys" only contribute their id to sysArray, whatever
                    // the requested type, and are not counted in unreadCount.
                    if (conversation.get("sys") != null && ((Boolean)conversation.get("sys"))) {
                        sysArray.add(conversation.getConversationId());
                    } else if (null == conversation.getMembers() || conversation.getMembers().size() == 2) {
                        if ("notice".equals(convType) && !conversation.isTransient()) {
                            unreadCount += conversation.getUnreadMessagesCount();
                            Map<String, Object> conv = new HashMap<String, Object>();
                            conv.put("name", null != conversation.getName() ? conversation.getName() : "");
                            conv.put("type", 0);
                            conv.put("avatar", "");
                            conv.put("peerId", getPeerId(conversation));
                            conv.put("convId", conversation.getConversationId());
                            conv.put("text", getMessageShorthand(activity.getApplicationContext(), lastMessage));
                            // jobName and companyName come from conversation attributes only for
                            // two-member conversations; group entries get empty strings.
                            conv.put("jobName", null != conversation.getAttribute("jobName") ? conversation.getAttribute("jobName") : "");
                            conv.put("companyName", null != conversation.getAttribute("companyName") ? conversation.getAttribute("companyName") : "");
                            conv.put("timestamp", timestamp);
                            conv.put("unreadCount", conversation.getUnreadMessagesCount());
                            conv.put("mentioned", conversation.unreadMessagesMentioned());
                            dataArray.add(conv);
                        }
                    } else {
                        if (conversation.getMembers().size() > 2 && "message".equals(convType) && !conversation.isTransient()) {
                            unreadCount += conversation.getUnreadMessagesCount();
                            Map<String, Object> conv = new HashMap<String, Object>();
                            conv.put("name", null != conversation.getName() ? conversation.getName() : "");
                            conv.put("type", 0);
                            conv.put("avatar", "");
                            conv.put("peerId", getPeerId(conversation));
                            conv.put("convId", conversation.getConversationId());
                            conv.put("text", getMessageShorthand(activity.getApplicationContext(), lastMessage));
                            conv.put("jobName", "");
                            conv.put("companyName", "");
                            conv.put("timestamp", timestamp);
                            conv.put("unreadCount", conversation.getUnreadMessagesCount());
                            conv.put("mentioned", conversation.unreadMessagesMentioned());
                            dataArray.add(conv);
                        }
                    }
                }
                // unreadCount is the sum over the entries placed in dataArray only, not over
                // sysArray.
                Map<String, Object> conversationsMap = new HashMap<String, Object>();
                conversationsMap.put("sysArray", sysArray);
                conversationsMap.put("dataArray", dataArray);
                conversationsMap.put("unreadCount", unreadCount);
                return conversationsMap;
            }
        });
    }

    /**
     * Runs only while needFetchConversations is true. It queries up to 100 conversations, newest
     * first by the "lm" key, with last messages refreshed. It inserts each into the cache with its
     * last message time in milliseconds, clears the flag and posts a ReceiverEvent. On an error
     * the flag stays set, so the next list request tries again.
     */
    private void syncConversations() {
        if (!needFetchConversations) {
            return;
        }
        AVIMConversationsQuery conversationsQuery = LCChatKit.getInstance().getClient().getConversationsQuery();
        conversationsQuery.setLimit(100);
        conversationsQuery.setWithLastMessagesRefreshed(true);
        conversationsQuery.addDescendingOrder("lm");
        conversationsQuery.setSkip(0);
        conversationsQuery.findInBackground(new AVIMConversationQueryCallback() {
            @Override
            public void done(List<AVIMConversation> list, AVIMException e) {
                if (null == e) {
                    for (AVIMConversation conversation : list) {
                        // A conversation with no messages yet has no last message time and counts as 0.
                        LCIMConversationItemCache.getInstance().insertConversation(conversation.getConversationId(),
                                null != conversation.getLastMessageAt() ? conversation.getLastMessageAt().getTime() : 0);
                    }
                    needFetchConversations = false;

                    Map<String, Object> uiParams = new HashMap<>();
                    uiParams.put("action", "com.tortatia.chaidamu.newmessagereceiver");
                    EventBus.getDefault().post(new ReceiverEvent(uiParams));
                }
            }
        });
    }

    /**
     * Set asynchronously in openConversation's callback, so it is null until the first open
     * completes. closeConversation does not clear it, so it keeps the last opened conversation.
     */
    protected AVIMConversation conversation;
    /**
     * A new adapter is created on each open_conversation. It receives incoming and unread messages
     * and recall updates for the open conversation.
     */
    protected LCIMChatAdapter chatAdapter;

    /**
     * Only two-member conversations have a peer: the current user's id is removed and the
     * remaining id is returned, so [me, u2] gives u2. If the current user is not a member, both
     * ids remain and HashSet iteration order decides which one is returned. Every other case gives
     * "".
     */
    private static String getPeerId(AVIMConversation conversation) {
        if (null != conversation) {
            if (null != conversation.getMembers()
                    && conversation.getMembers().size() == 2) {
                String selfId = LCChatKit.getInstance().getCurrentUserId();

                Set<String> memberSet = new HashSet<>(conversation.getMembers());

                if(memberSet.contains(selfId)) {
                    memberSet.remove(selfId);
                }

                for (String peerId: memberSet) {
                    return peerId;
                }
            }
        }
        return "";
    }

    /**
     * A null message gives null. An untyped message is first parsed into a typed one. A recalled
     * message gives a fixed notice before the type switch. Text gives its body, and image,
     * location and audio give string resources. Other types use the message's own shorthand when
     * it implements LCChatMessageInterface, falling back to the "unknown" resource. Anything still
     * untyped returns its raw content.
     */
    public static CharSequence getMessageShorthand(Context context, AVIMMessage message) {
        if (message == null) {
            return null;
        } else if (message instanceof AVIMTypedMessage == false) {
            message = AVIMMessageManagerHelper.parseTypedMessage(message);
        }

        if (message instanceof AVIMTypedMessage) {
            AVIMTypedMessage typedMessage = (AVIMTypedMessage) message;
            AVIMReservedMessageType type = AVIMReservedMessageType.getAVIMReservedMessageType(typedMessage.getMessageType());
            if (typedMessage.getMessageType() == AVIMReservedMessageType.RecalledMessageType.getType()) {
                return "撤回一条消息";
            }
            switch (type) {
                case TextMessageType:
                    AVIMTextMessage textMessage = (AVIMTextMessage)message;
                    return textMessage.getText();
                case ImageMessageType:
                    return context.getString(R.string.lcim_message_shorthand_image);
                case LocationMessageType:
                    return context.getString(R.string.lcim_message_shorthand_location);
                case AudioMessageType:
                    return context.getString(R.string.lcim_message_shorthand_audio);
                default:
                    String lastMessage = "";
                    if (message instanceof LCChatMessageInterface) {
                        lastMessage = ((LCChatMessageInterface) message).getShorthand();
                    }

                    if (TextUtils.isEmpty(lastMessage)) {
                        lastMessage = context.getString(R.string.lcim_message_shorthand_unknown);
                    }

                    return lastMessage;
            }
        } else {
            return message.getContent();

        }
    }

    /**
     * Marks the conversation read and adds its notification tag, then fetches its info before
     * replying. On a fetch error it shows a toast but still replies from the client's data. The
     * reply map has clientId, conversationId, members, muted, the "attr" attributes and "admin".
     * An id the client cannot resolve replies "".
     */
    private void openConversation(Object arguments, MethodChannel.Result result) {
        Map<String, Object> params = (Map<String, Object>) arguments;
        final String conversationId = (String)params.get("conversationId");
        chatAdapter = new LCIMChatAdapter();
        final AVIMConversation chatConversation = LCChatKit.getInstance().getClient().getConversation(conversationId);
        if (chatConversation != null) {
            chatConversation.read();
            LCIMNotificationUtils.addTag(chatConversation.getConversationId());
            chatConversation.fetchInfoInBackground(new AVIMConversationCallback() {
                @Override
                public void done(AVIMException e) {
                    if (e != null) {
                        LCIMLogUtils.logException(e);
                        Toast.makeText(activity.getApplicationContext(), "encounter network error, please try later.", Toast.LENGTH_SHORT).show();
                    }

                    // The shared conversation field is assigned here, inside the callback, so
                    // calls that use it must wait for this reply.
                    conversation = LCChatKit.getInstance().getClient().getConversation(conversationId);

                    if (null != conversation) {
                        // User names are shown only in conversations with more than two members.
                        chatAdapter.showUserName(null != conversation.getMembers() && conversation.getMembers().size() > 2);
                        LCIMNotificationUtils.addTag(conversation.getConversationId());

                        List admin = (List) conversation.get("admin");
                        List mu = (List) conversation.get("mu");
                        // A missing "mu" list is treated as empty, so muted is false unless the
                        // client id is listed in "mu".
                        if (null == mu) {
                            mu = new ArrayList();
                        }

                        Map<String, Object> conv = new HashMap<>();
                        conv.put("clientId", LCChatKit.getInstance().getClient().getClientId());
                        conv.put("conversationId", conversation.getConversationId());
                        conv.put("members", conversation.getMembers());
                        conv.put("muted", mu.contains(LCChatKit.getInstance().getClient().getClientId()));
                        conv.put("attributes", conversation.get("attr"));
                        conv.put("admin", admin);
                        result.success(conv);
                    } else {
                        result.success("");
                    }
                }
            });
        } else {
            result.success("");
        }
    }

    /**
     * Removes the notification tag that openConversation added. It uses the conversation field, so
     * an open must have completed first.
     */
    private void closeConversation(Object arguments, MethodChannel.Result result) {
        LCIMNotificationUtils.removeTag(conversation.getConversationId());
        result.success("success");
    }

    /**
     * Binds the push installation to a user: a non-empty userId is stored, and a null or empty one
     * removes the key, unbinding the device. Replies "success" or "error" from the background
     * save.
     */
    private void bindInstallation(Object arguments, final MethodChannel.Result result) {
        Map<String, Object> params = (Map<String, Object>) arguments;
        String uid = (String)params.get("userId");

        AVInstallation installation = AVInstallation.getCurrentInstallation();
        if (!TextUtils.isEmpty(uid)) {
            installation.put("userId", uid);
        } else {
            installation.remove("userId");
        }
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if(e != null) {
                    result.success("error");
                } else {
                    result.success("success");
                }
            }
        });
    }

    /**
     * Closes the chat client and replies "success" whether or not closing reported an error.
     */
    private void logout(Object arguments, final MethodChannel.Result result) {
        LCChatKit.getInstance().close(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                result.success("success");
            }
        });
    }

    /**
     * Opens the client for clientId. If the local conversation cache is empty, it seeds the cache
     * from a server query before replying "success". Conversations with unread messages are
     * recorded through increaseUnreadCount, and the rest are inserted plain. A non-empty cache
     * replies "success" at once, and a failed open replies "error".
     */
    private void login(Object arguments, final MethodChannel.Result result) {
        Map<String, Object> params = (Map<String, Object>) arguments;
        String clientId = (String)params.get("clientId");
        LCChatKit.getInstance().open(clientId, new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                if (null == e) {
                    final LCIMConversationItemCache itemCache = LCIMConversationItemCache.getInstance();

                    if (itemCache.getSortedConversationList().size() <= 0) {
                        AVIMConversationsQuery conversationsQuery = avimClient.getConversationsQuery();
                        conversationsQuery.setWithLastMessagesRefreshed(true);
                        conversationsQuery.findInBackground(new AVIMConversationQueryCallback() {
                            @Override
                            public void done(List<AVIMConversation> list, AVIMException e) {
                                // A failed query leaves the cache unseeded; conversation_list
                                // queries the server again.
                                if (null == e) {
                                    for (AVIMConversation conversation : list) {
                                        if (conversation.getUnreadMessagesCount() > 0) {
                                            itemCache.increaseUnreadCount(conversation.getConversationId(), conversation.getUnreadMessagesCount());
                                        } else {
                                            itemCache.insertConversation(conversation.getConversationId());
                                        }
                                    }
                                }
                                result.success("success");
                            }
                        });
                    } else {
                        result.success("success");
                    }
                } else {
                    result.success("error");
                }
            }
        });
    }

    /**
     * A denial re-requests the same permission at once, so the prompt repeats until granted or
     * denied for good. Returning false leaves the result for other listeners too.
     */
    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 110, used by startRecordVoice, is the only code with its own grant toast;
        // any other granted code shows nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 110:
                    Toast.makeText(activity, "已经赋予录音权限", Toast.LENGTH_SHORT).show();
                    break;
            }
        } else {
            Toast.makeText(activity, "必须赋予相关权限才能继续操作", Toast.LENGTH_SHORT).show();
            // shouldShowRequestPermissionRationale is false once the user has chosen not to be
            // asked again, which ends the repeat prompts.
            if (permissions.length > 0 && activity.shouldShowRequestPermissionRationale(permissions[0])) {
                requestPermission(permissions[0], requestCode);
            }
        }
        return false;
    }

    /**
     * Run only when the permission is already held at the time of the check, never after a grant
     * from the prompt.
     */
    interface PermissionCallback {
        void onGranted();
    }


    /**
     * Only logs; update events have no effect on Flutter.
     */
    @Subscribe
    public void onEvent(LCIMMessageUpdateEvent messageUpdateEvent) {
        Log.d("LCIMMessageUpdateEvent", "");
    }


    @Subscribe
    public void onEvent(LCIMMessageUpdatedEvent messageUpdatedEvent) {
        Log.d("LCIMMessageUpdatedEvent", "");
    }

    /**
     * A message for the open conversation either triggers a batch load of unread messages into the
     * adapter or is appended directly. Either way, its map is pushed to Flutter as a one-element
     * list via "receive_message". A message for any other conversation, or a null event, sends
     * "update_conversation" with no arguments so Flutter can refresh its list.
     */
    @Subscribe
    public void onEvent(LCIMIMTypeMessageEvent messageEvent) {
        if ((null != conversation) && null != messageEvent && conversation.getConversationId().equals(messageEvent.conversation.getConversationId())) {
            System.out.println("currentConvunreadCount=" + conversation.getUnreadMessagesCount());
            if (conversation.getUnreadMessagesCount() > 0) {
                loadUnreadMessages(conversation);
            } else {
                // 就地插入以及刷新界面
                chatAdapter.addMessage(messageEvent.message);
                chatAdapter.notifyDataSetChanged();
            }
            Map<String, Object> msg = toMessageMap(messageEvent.message);
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            result.add(msg);
            channel.invokeMethod("receive_message",result);
        } else {
            channel.invokeMethod("update_conversation",null);
        }
    }

    /**
     * Fetches the latest min(unread, 100) messages: 150 unread fetches 100, and 7 unread fetches
     * 7. It appends them to the adapter and marks the conversation read. A query error returns
     * without changing the adapter or the read state.
     */
    private void loadUnreadMessages(AVIMConversation conversation) {
        if (null == conversation || conversation.getUnreadMessagesCount() < 1) {
            return;
        }
        conversation.queryMessages(conversation.getUnreadMessagesCount() <= 100 ? conversation.getUnreadMessagesCount() : 100,
                new AVIMMessagesQueryCallback() {
                    @Override
                    public void done(List<AVIMMessage> list, AVIMException e) {
                        if (e != null) {
                            return;
                        }

                        for (AVIMMessage message : list) {
                            chatAdapter.addMessage(message);
                        }
                        chatAdapter.notifyDataSetChanged();

                        // markAsRead reads the conversation field rather than this parameter;
                        // onEvent passes that same field.
                        markAsRead();
                    }
                });
    }

    /**
     * Queries up to 3 messages using the given id and timestamp + 1, and recalls the last message
     * of the returned page. A missing timestamp becomes 0. An empty page or query error replies
     * "error". A successful recall updates the adapter and replies "success"; a failed one shows a
     * toast and replies "error".
     */
    private void recallMessage(Object arguments, final MethodChannel.Result result) {
        Map<String, Object> params = (Map<String, Object>) arguments;

        String messageId = params.containsKey("messageId") ? params.get("messageId").toString() : null;
        Long timestamp = params.containsKey("timestamp") ? Long.parseLong(params.get("timestamp").toString()) : 0L;

        conversation.queryMessages(messageId, timestamp + 1, 3, new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> list, AVIMException e) {
                if (e != null || list.isEmpty()) {
                    result.success("error");
                    return;
                }
                AVIMMessage targetRecalledMessage = list.get(list.size() - 1);
                conversation.recallMessage(targetRecalledMessage, new AVIMMessageRecalledCallback() {

                    @Override
                    public void done(AVIMRecalledMessage avimRecalledMessage, AVException e) {
                        if (null == e) {
                            chatAdapter.updateMessage(avimRecalledMessage);
                            result.success("success");
                        } else {
                            Toast.makeText(activity, "撤回失败", Toast.LENGTH_SHORT).show();
                            result.success("error");
                        }
                    }
                });
            }
        });

    }

    /**
     * Marks the open conversation read only when it still has unread messages.
     */
    private void markAsRead() {
        if (conversation.getUnreadMessagesCount() > 0) {
            conversation.read();
        }
    }

    /**
     * A message with no sender id never counts as the current user's, so toMessageMap gives it
     * ownerType 1.
     */
    protected boolean isFromCurrentUser(AVIMTypedMessage message) {
        String currentUserId = LCChatKit.getInstance().getCurrentUserId();
        return message.getFrom() != null && message.getFrom().equals(currentUserId);
    }

}
