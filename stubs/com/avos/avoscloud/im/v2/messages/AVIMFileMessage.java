// Stand-in for LeanCloud IM's file message: built from a local file, which the IM service stores
// when the message is sent; getFileUrl then gives the stored copy's URL.
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public abstract class AVIMFileMessage extends AVIMTypedMessage {
    private final String localFilePath;
    private String fileUrl;

    protected AVIMFileMessage(String localPath) throws IOException {
        if (localPath == null || !new File(localPath).isFile()) {
            throw new FileNotFoundException("no such file: " + localPath);
        }
        this.localFilePath = localPath;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /** Called by the IM service on send: stores a copy of the file and keeps its URL. */
    public void upload() throws IOException {
        // The copy goes to the temp folder and the URL is a file: URI, whereas LeanCloud uploads
        // to its servers and gives an http URL.
        File store = new File(System.getProperty("java.io.tmpdir"), "leancloud-files");
        store.mkdirs();
        File copy = new File(store, UUID.randomUUID() + "-" + new File(localFilePath).getName());
        Files.copy(new File(localFilePath).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        fileUrl = copy.toURI().toString();
    }
}
