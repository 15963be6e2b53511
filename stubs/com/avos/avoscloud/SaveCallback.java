// Stand-in for LeanCloud's SaveCallback: done(null) after a save, or the save's error.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
