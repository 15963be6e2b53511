/*
 * Lets ApiClient get a view to bind its channel to.
 */
package com.tortatia.kekexili;

import io.flutter.view.FlutterView;

public interface FlutterViewProvider {
    public FlutterView provideFlutterView();
}
