/*
 * Exercises the voice features on chat_kit_plugin and the FileDownloader. The tests cover
 * recording with its microphone permission flow, playing local clips, playing remote clips that
 * are cached on first play, and downloads that share concurrent requests and report failures. Clip
 * lengths are fixed through ShadowMediaPlayer so the main looper can be advanced past a clip's
 * end. A local HttpServer on a free port serves the remote files and counts requests. Replies the
 * app holds back are kept and checked after the looper moves on.
 */
package com.tortatia.kekexili;

import android.Manifest;
import android.os.Looper;

import cn.leancloud.chatkit.utils.LCIMPathUtils;

import com.sun.net.httpserver.HttpServer;
import com.tortatia.kekexili.chat.FileDownloader;
import com.tortatia.kekexili.start.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends AppTest {

    /**
     * All voice methods go through the chat_kit_plugin channel.
     */
    private DartSide.Reply voice(String method, Map<String, Object> arguments) {
        return dart.call("chat_kit_plugin", method, arguments);
    }

    /**
     * Registers the path with ShadowMediaPlayer as a clip of the given length, so that playback
     * ends once the looper has run that long. Returns the path so it can be used directly as an
     * argument.
     */
    private static String clip(String path, int millis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return path;
    }

    /** A local HTTP server: /clip answers "CLIP", anything else 404; hits counts the requests. */
    private static HttpServer server(AtomicInteger hits) throws Exception {
        // Port 0 asks the system for a free port, which callers read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/clip");
            // Length 4 matches the CLIP body; -1 tells the server that no body follows the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 4 : -1);
            if (found) {
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write("CLIP".getBytes());
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void recordVoiceRecordsConfirmsAndCancels() {
        grant(Manifest.permission.RECORD_AUDIO);
        assertEquals("success", voice("record_voice", Collections.singletonMap("status", "startRecordVoice")).value);
        // Two seconds of looper time pass between start and confirm, so the recorded duration must
        // be at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Map<String, Object> take = (Map<String, Object>) voice("record_voice", Collections.singletonMap("status", "confirmRecordVoice")).value;
        assertTrue((Long) take.get("audioDuration") >= 2000);
        // The recording is written under the app's cache directory.
        assertTrue(((String) take.get("audioPath")).startsWith(activity.getCacheDir().getPath()));

        voice("record_voice", Collections.singletonMap("status", "startRecordVoice"));
        assertEquals("success", voice("record_voice", Collections.singletonMap("status", "cancelRecordVoice")).value);
        // After a cancel there is no recording to confirm, so confirm answers with an error.
        assertEquals("error", voice("record_voice", Collections.singletonMap("status", "confirmRecordVoice")).kind);
    }

    @Test
    public void recordVoiceAsksForTheMicrophoneAndAsksAgainOnDenial() {
        // With the microphone denied, startRecordVoice still answers success but opens the
        // permission prompt with request code 110.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("success", voice("record_voice", Collections.singletonMap("status", "startRecordVoice")).value);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(110, asked.requestCode);

        // The rationale flag is not yet set, so a denial only shows the toast. Neither the denial
        // nor an empty result for code 110 asks again, which the unchanged last request shows.
        answerPermission(false);
        assertTrue(ShadowToast.showedToast("必须赋予相关权限才能继续操作"));
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(110, new String[0], new int[0]);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Once a rationale would be shown, a denial asks for RECORD_AUDIO again, and granting that
        // second prompt shows the other toast.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        voice("record_voice", Collections.singletonMap("status", "startRecordVoice"));
        asked = shadowOf(activity).getLastRequestedPermission();
        answerPermission(false);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(true);
        assertTrue(ShadowToast.showedToast("已经赋予录音权限"));
    }

    @Test
    public void playerVoicePlaysAndAnswersWhenTheClipEndsOrIsStopped() {
        String first = clip("/sdcard/first.amr", 1000);
        String second = clip("/sdcard/second.amr", 1000);
        List<DartSide.Reply> replies = new ArrayList<>();
        // player_voice answers only when the clip ends or is stopped, and it answers with the path
        // that was played.
        replies.add(voice("player_voice", Collections.singletonMap("voicePath", first)));
        assertEquals("no reply", replies.get(0).kind);
        // Two seconds is past the one-second clip, so the held first reply is filled in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(first, replies.get(0).value);

        // Calling again with the path that is playing stops it and answers at once with that path.
        // The earlier call for second is then checked to hold second too.
        replies.add(voice("player_voice", Collections.singletonMap("voicePath", second)));
        assertEquals(second, voice("player_voice", Collections.singletonMap("voicePath", second)).value);
        // Starting another clip stops the one playing, so the reply held here gets first once
        // second is played over it.
        replies.add(voice("player_voice", Collections.singletonMap("voicePath", first)));
        voice("player_voice", Collections.singletonMap("voicePath", second));
        assertEquals(second, replies.get(1).value);
        assertEquals(first, replies.get(2).value);
    }

    @Test
    public void playerVoicePlaysAUrlWhileItIsSavedForNextTime() throws Exception {
        HttpServer server = server(new AtomicInteger());
        try {
            // The URL itself is registered as a one-second clip so the player can stream it.
            String url = clip("http://127.0.0.1:" + server.getAddress().getPort() + "/clip", 1000);
            // The cache file for message v1 is registered as a clip too, since later plays use it.
            String cached = clip(LCIMPathUtils.getAudioCachePath(activity, "v1"), 1000);
            Map<String, Object> arguments = new java.util.HashMap<>();
            arguments.put("messageId", "v1");
            arguments.put("voiceURL", url);
            voice("player_voice", arguments);
            // The first play also saves the four-byte body into the cache path; the loop waits
            // until the file is that long.
            assertTrue(DartSide.waitFor(() -> new File(cached).length() == 4, 3000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            voice("player_voice", arguments);
            // With the file saved, the next plays use it: the repeat stops the one started just
            // before and answers with the cached path instead of the URL.
            assertEquals(cached, voice("player_voice", arguments).value);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileDownloaderSavesSharesAndReportsFailures() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = server(hits);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File target = new File(activity.getCacheDir(), "download");
            List<Exception> results = new ArrayList<>();
            // Only onFailure is overridden, and the assertions expect it to receive null for each
            // successful download. The list therefore records every outcome in order.
            FileDownloader.DownloadCallback callback = new FileDownloader.DownloadCallback() {
                @Override
                public void onFailure(Exception e) {
                    results.add(e);
                }
            };
            FileDownloader.download(base + "/clip", target.getPath(), true, callback);
            // Two downloads of the same target at once share one request: both callbacks report
            // success while the server counts a single hit.
            FileDownloader.download(base + "/clip", target.getPath(), true, callback);
            assertTrue(DartSide.waitFor(() -> results.size() == 2, 3000));
            assertEquals(Collections.nCopies(2, null), results);
            assertEquals("CLIP", new String(Files.readAllBytes(target.toPath())));
            assertEquals(1, hits.get());

            // With false, an existing target counts as done. The callback is answered before
            // download returns, since no wait follows, and no request is made.
            FileDownloader.download(base + "/clip", target.getPath(), false, callback);
            assertEquals(3, results.size());
            assertNull(results.get(2));
            assertEquals(1, hits.get());

            File missing = new File(activity.getCacheDir(), "missing");
            // A 404 is reported with the code in the message, and no file is left behind.
            FileDownloader.download(base + "/none", missing.getPath(), false, callback);
            assertTrue(DartSide.waitFor(() -> results.size() == 4, 3000));
            assertEquals("response code is 404", results.get(3).getMessage());
            assertFalse(missing.exists());
            try {
                // An empty URL throws IllegalArgumentException instead of going through the
                // callback.
                FileDownloader.download("", target.getPath(), true, callback);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        } finally {
            server.stop(0);
        }
    }
}
