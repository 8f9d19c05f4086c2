package io.avocado.android;

import static org.junit.Assert.assertNotNull;

import io.avocado.android.intro.GetStartedActivity;

import org.junit.Test;

/** The start: with no saved account the splash screen gives way to the get-started screen. */
public class StartTest extends AppTestCase {

    @Test
    public void noAccountShowsGetStarted() {
        host.launch(SplashActivity.class);
        host.waitFor(GetStartedActivity.class, 5000);
        assertNotNull(host.screen(), host.find("get_started_button"));
    }
}
