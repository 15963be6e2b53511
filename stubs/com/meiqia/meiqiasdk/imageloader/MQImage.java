// Stand-in for the Meiqia SDK's image holder: its screens display and download images through the
// loader set here.
package com.meiqia.meiqiasdk.imageloader;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

public class MQImage {
    private static MQImageLoader imageLoader;

    public static void setImageLoader(MQImageLoader loader) {
        imageLoader = loader;
    }

    public static void displayImage(Activity activity, ImageView imageView, String path, int loadingResId, int failResId,
                                    int width, int height, MQImageLoader.MQDisplayImageListener listener) {
        imageLoader.displayImage(activity, imageView, path, loadingResId, failResId, width, height, listener);
    }

    public static void downloadImage(Context context, String path, MQImageLoader.MQDownloadImageListener listener) {
        imageLoader.downloadImage(context, path, listener);
    }
}
