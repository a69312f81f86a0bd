package com.vellenia.vge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command (README): starts the replacement server, launches the app, prints the screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class StartCommand {

    @Test
    public void start() {
        AppHost.startServer();
        HttpPatchShim.install();
        System.out.println("Screen reached: " + AppHost.describe(AppHost.launch()));
    }
}
