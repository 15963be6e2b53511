/*
 * Command-line entry point. It passes the calls file to StartSession through the kekexili.calls
 * system property and runs that class with JUnit. It prints each failure's trace and exits with 0
 * on success, 1 on failure and 2 on wrong usage.
 */
package com.tortatia.kekexili.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app: MainActivity under Robolectric, with DartSide playing the Dart UI. The one
 * argument names a file of Dart calls, one JSON object a line:
 * {"channel": ..., "method": ..., "arguments": ...}.
 */
public class Start {
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: Start CALLS_FILE");
            System.exit(2);
        }
        System.setProperty("kekexili.calls", args[0]);
        Result result = new JUnitCore().run(StartSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
