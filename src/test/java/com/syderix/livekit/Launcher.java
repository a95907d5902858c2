package com.syderix.livekit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: brings up the backend stand-in, launches MainActivity under Robolectric as the
 * launcher does, runs the main looper and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.PageLog.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() throws Exception {
        AndroidHost.setUp();
        MainActivity activity = AndroidHost.launch().get();
        AndroidHost.waitFor("the first screen", () -> true);
        System.out.println("IA-RVIS en pantalla:\n" + AndroidHost.screen(activity.getWindow().getDecorView()));
    }
}
