package io.avocado.android;

import static org.junit.Assert.assertTrue;

import io.avocado.android.intro.GetStartedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: with no saved account the splash screen gives way to the get-started screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void noAccountShowsGetStarted() {
        Host host = new Host();
        host.launch(SplashActivity.class);
        host.waitFor(GetStartedActivity.class, 5000);
        String screen = host.screen();
        assertTrue(screen, host.find("sign_up_button") != null || screen.contains("Sign up"));
    }
}
