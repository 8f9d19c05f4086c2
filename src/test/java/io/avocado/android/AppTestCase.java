package io.avocado.android;

import static org.junit.Assert.assertTrue;

import io.avocado.android.intro.GetStartedActivity;
import io.avocado.android.tabs.TabBarActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInService;

/**
 * Each test gets a fresh stand-in service, the app pointed at it through its own setting, and a
 * phone (Host) with nothing open yet.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StandInService service;
    protected Host host;

    @Before
    public void startService() throws Exception {
        service = StandInService.start();
        app().getPrefs().setAPIDomain(service.apiDomain());
        // A new process starts with a new controller; the enum outlives each test's application.
        ReflectionHelpers.setField(AuthenticationController.INSTANCE, "application", null);
        ReflectionHelpers.setField(AuthenticationController.INSTANCE, "baseActivity", null);
        ReflectionHelpers.setField(AuthenticationController.INSTANCE, "doingAuth", false);
        host = new Host();
    }

    @After
    public void stopService() {
        host.close();
        service.stop();
    }

    protected void enterEmail(String email) {
        host.launch(SplashActivity.class);
        host.waitFor(GetStartedActivity.class, 5000);
        host.type("signin_emailField", email);
        host.tap("get_started_button");
    }

    protected void signIn(String email, String password) {
        enterEmail(email);
        host.waitFor(SignInActivity.class, 5000);
        host.type("signin_passwordField", password);
        host.tap("signin_button");
    }

    /** Ann, already in a couple on the service, signs in; the tab screen shows tab. */
    protected TabBarActivity signInAt(TabBarActivity.TABS tab) {
        signIn("ann@example.com", "secret1");
        TabBarActivity tabs = host.waitFor(TabBarActivity.class, 10000);
        tabs.selectItem(tab.ordinal(), false);
        host.settle(1000);
        return tabs;
    }

    /** A couple, Ann and Bob, on the service; Ann signs in and the tab screen shows tab. */
    protected TabBarActivity signedInAt(TabBarActivity.TABS tab) {
        service.createCouple("Ann", "ann@example.com", "Bob", "bob@example.com", "secret1");
        return signInAt(tab);
    }

    /** A new launch of the app on a new phone with the saved session: the tabs show and stay, signed in. */
    protected void relaunchStaysSignedIn() {
        host = new Host();
        host.launch(SplashActivity.class);
        host.waitFor(TabBarActivity.class, 10000);
        host.settle(3000);
        host.waitFor(TabBarActivity.class, 1000);
        assertTrue(app().hasLoginCredentials());
    }

    protected AvocadoApplication app() {
        return (AvocadoApplication) RuntimeEnvironment.getApplication();
    }
}
