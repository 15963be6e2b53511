// Stand-in for LeanCloud IM's audio message; its duration, in seconds, is read from the file.
package com.avos.avoscloud.im.v2.messages;

import android.media.MediaMetadataRetriever;

import com.avos.avoscloud.im.v2.AVIMReservedMessageType;

import java.io.IOException;

public class AVIMAudioMessage extends AVIMFileMessage {
    private final double duration;

    public AVIMAudioMessage(String localPath) throws IOException {
        super(localPath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(localPath);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = millis == null ? 0 : Long.parseLong(millis) / 1000.0;
        } catch (RuntimeException e) {
            throw new IOException("not an audio file: " + localPath, e);
        } finally {
            retriever.release();
        }
    }

    public double getDuration() {
        return duration;
    }

    @Override
    public int getMessageType() {
        return AVIMReservedMessageType.AudioMessageType.getType();
    }
}
