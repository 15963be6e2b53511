/*
 * Checks the chat_view meiqia call, which initialises the Meiqia SDK and asks for storage
 * permission before opening its conversation screen. It also checks the image loader that the
 * SDK's screens use. Permission prompts are answered through AppTest, and the images are real PNG
 * files or invalid files written to the cache directory.
 */
package com.tortatia.kekexili;

import android.Manifest;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.meiqia.meiqiasdk.activity.MQConversationActivity;
import com.meiqia.meiqiasdk.imageloader.MQImage;
import com.meiqia.meiqiasdk.imageloader.MQImageLoader;
import com.tortatia.kekexili.start.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics, so that a file that is not an image fails to decode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeiqiaTest extends AppTest {

    /**
     * Shared start: the call answers notImplemented, a toast reports init success within two
     * seconds, and the last prompt asks for WRITE_EXTERNAL_STORAGE with request code 110.
     */
    private void startMeiqia() {
        assertEquals("notImplemented", chatView("meiqia", null).kind);
        assertTrue(DartSide.waitFor(() -> "init success".equals(ShadowToast.getTextOfLatestToast()), 2000));
        assertEquals(110, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void meiqiaOpensCustomServiceOnceStorageIsGranted() {
        startMeiqia();
        answerPermission(true);
        // A granted permission leads straight to MQConversationActivity.
        assertEquals(MQConversationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void meiqiaWithoutStorageSaysSo() {
        startMeiqia();
        answerPermission(false);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.mq_sdcard_no_permission)));
        // A denial shows the no-permission toast and leaves a permission request, not the chat
        // screen, as the next started activity.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void meiqiaScreensLoadImagesThroughGlide() throws Exception {
        // Starts the SDK as in the other tests; the reply is not checked.
        chatView("meiqia", null);
        File image = new File(activity.getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8 by 6 bitmap saved as PNG, so the decoded width can be checked.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File text = new File(activity.getCacheDir(), "text.png");
        // Text bytes under a png name, which native graphics fails to decode.
        Files.write(text.toPath(), "not an image".getBytes());
        List<Object> events = new ArrayList<>();
        ImageView view = new ImageView(activity);
        MQImage.displayImage(activity, view, image.getPath(), 0, 0, 8, 6, (shown, path) -> events.add(path));
        MQImageLoader.MQDownloadImageListener download = new MQImageLoader.MQDownloadImageListener() {
            @Override
            public void onSuccess(String path, Bitmap bitmap) {
                events.add(bitmap);
            }

            @Override
            public void onFailed(String path) {
                events.add("failed " + path);
            }
        };
        MQImage.downloadImage(activity, image.getPath(), download);
        // One event from displayImage and one from downloadImage.
        assertTrue(DartSide.waitFor(() -> events.size() == 2, 5000));
        assertTrue(events.contains("file://" + image.getPath()));
        assertNotNull(view.getDrawable());
        // The downloaded bitmap keeps the source width of 8.
        assertEquals(8, events.stream().filter(e -> e instanceof Bitmap).map(e -> ((Bitmap) e).getWidth()).findFirst().get().intValue());

        MQImage.downloadImage(activity, text.getPath(), download);
        assertTrue(DartSide.waitFor(() -> events.size() == 3, 5000));
        assertEquals("failed file://" + text.getPath(), events.get(2));
    }
}
