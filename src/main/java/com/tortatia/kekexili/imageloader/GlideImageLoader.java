/*
 * Adapts the MQImageLoader interface to Glide. displayImage loads into an ImageView with a
 * placeholder, an error image and a size limit, and reports only successes to the listener.
 * downloadImage loads without a view and reports either a bitmap or a failure. Both pass the url
 * through the inherited getPath first.
 */
package com.tortatia.kekexili.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.meiqia.meiqiasdk.imageloader.MQImageLoader;
import com.meiqia.meiqiasdk.util.MQUtils;

public class GlideImageLoader extends MQImageLoader {
    @Override
    public void displayImage(Activity activity, final ImageView imageView, String url, int loadingResId, int loadFailResId, int maxWidth, int maxHeight, final MQDisplayImageListener listener) {
        final String path = getPath(url);
        // override limits the decoded size to maxWidth by maxHeight.
        Glide.with(activity).load(path).apply(new RequestOptions().placeholder(loadingResId).error(loadFailResId).override(maxWidth, maxHeight)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false lets Glide go on to show the loadFailResId image. The listener
                // is not told of the failure.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (listener != null) {
                    listener.onSuccess(imageView, path);
                }
                // Returning false leaves Glide to set the drawable into the view after the
                // listener has run.
                return false;
            }
        }).into(imageView);
    }

    @Override
    public void downloadImage(Context context, String url, final MQDownloadImageListener listener) {
        final String path = getPath(url);
        // The application context ties the load to the app rather than to an activity's lifecycle,
        // so it is not cancelled when an activity stops.
        Glide.with(context.getApplicationContext()).load(path).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                if(listener != null) {
                    listener.onSuccess(path, MQUtils.drawableToBitmap(drawable));
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (listener != null) {
                    listener.onFailed(path);
                }
            }
        });
    }
}
