/*
 * Downloads a URL to a local file in a background AsyncTask and reports the outcome to callbacks.
 * A call for a URL already in progress only adds its callback, so one request serves all of them.
 * When the request ends, every queued callback gets onFailure with the exception, or with null
 * when the file was written. An existing file is kept unless overwrite is set.
 */
package com.tortatia.kekexili.chat;

import android.os.AsyncTask;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FileDownloader {
    private static OkHttpClient client = new OkHttpClient();
    /**
     * Callbacks waiting on each URL. An entry is removed once its callbacks have run, so a later
     * download of the same URL starts a new list.
     */
    private static Map<String,ArrayList<DownloadCallback>> callbacks = new HashMap<>();
    /**
     * Read and changed without a lock. download and onPostExecute both run on the main thread, as
     * AsyncTask requires execute to be called there.
     */
    private static Set<String> downloading = new HashSet<>();

    /**
     * onFailure is the only hook and also reports success: a null exception means the file is in
     * place.
     */
    public static class DownloadCallback {
        public void onFailure(Exception e) {
            // do nothing
        }
    }

    private static synchronized void addCallback(String url, DownloadCallback callback) {
        if (callback==null) {
            return;
        }
        if (callbacks.containsKey(url)) {
            callbacks.get(url).add(callback);
        } else {
            callbacks.put(url, new ArrayList<>(Arrays.asList(callback)));
        }
    }

    private static synchronized void notifyCallbacks(String url, Exception exception) {
        if (callbacks.containsKey(url)) {
            ArrayList<DownloadCallback> callbackArrayList = callbacks.get(url);
            callbacks.remove(url);
            for (DownloadCallback callback : callbackArrayList) {
                callback.onFailure(exception);
            }
        }
    }

    public static void download(final String url, final String localPath) {
        download(url, localPath, false);
    }

    public static void download(final String url, final String localPath, boolean overwrite) {
        download(url, localPath, overwrite, null);
    }

    public static void download(final String url, final String localPath, boolean overwrite, DownloadCallback callback) {
        if(TextUtils.isEmpty(url) || TextUtils.isEmpty(localPath)) {
            throw new IllegalArgumentException("url or localPath can not be null");
        }

        // With overwrite false, an existing file counts as done, and the callback is answered at
        // once with null without using the network.
        if (!overwrite && fileExists(localPath)) {
            //本地缓存已存在，跳过下载
            if(callback != null) {
                callback.onFailure(null);
            }
            return;
        }

        // The callback is queued before the in-progress check, so a second caller for the same URL
        // waits on the first request.
        addCallback(url, callback);
        if (downloading.contains(url)) {
            return;
        }
        downloading.add(url);

        new AsyncTask<Void, Void, Exception>(){
            @Override
            protected Exception doInBackground(Void... params) {
                return doDownload();
            }

            @Override
            protected void onPostExecute(Exception exception) {
                onDownloadComplete(exception);
            }

            protected Exception doDownload(Void... none){
                return fetchFile(url, localPath);
            }

            protected void onDownloadComplete(Exception exception) {
                notifyCallbacks(url, exception);
                downloading.remove(url);
            }

        }.execute();

    }

    /**
     * Returns null on success, or else the exception describing the failure. Any status other than
     * 200, other 2xx codes included, returns an exception before a file is opened.
     */
    private static Exception fetchFile(String url, String localPath) {
        File targetFile = new File(localPath);
        Call call = client.newCall(new Request.Builder().url(url).get().build());
        InputStream inputStream = null;
        OutputStream outputStream = null;
        Exception exception = null;
        try {
            Response response = call.execute();
            if(response.code()!=200) {
                response.close();
                return new Exception("response code is "+response.code());
            }

            outputStream = new FileOutputStream(targetFile);
            inputStream = response.body().byteStream();
            byte[] buffer = new byte[4096];
            int read = -1;
            while ((read=inputStream.read(buffer))!=-1) {
                outputStream.write(buffer,0,read);
            }
        } catch (IOException e) {
            exception = e;
            // A partly written file is deleted so that fileExists does not later take it for a
            // finished download.
            if(targetFile.exists()) {
                targetFile.delete();
            }
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        return exception;
    }

    /**
     * A null stream, as left when the request fails before opening it, throws a
     * NullPointerException here, and that is caught along with any close error.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            //do nothing
        }
    }

    private static boolean fileExists(String filePath){
        return new File(filePath).exists();
    }
}
