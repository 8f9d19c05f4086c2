package io.avocado.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import io.avocado.android.intro.GetStartedActivity;
import io.avocado.android.intro.SignUpAboutYouActivity;
import io.avocado.android.intro.VerifyUserActivity;
import io.avocado.android.tabs.TabBarActivity;

import org.junit.Test;

/** Sign up, sign in, verify and log out, from the start, against the stand-in service. */
public class AccountTest extends AppTestCase {

    @Test
    public void signUpShowsVerifyUntilVerified() {
        enterEmail("ann@example.com");
        host.waitFor(SignUpAboutYouActivity.class, 5000);
        host.type("sign_up_about_you_name_input", "Ann");
        host.tap("sign_up_about_you_continue_button");
        host.type("sign_up_about_them_name_input", "Bob");
        host.type("sign_up_about_them_email_input", "bob@example.com");
        host.tap("sign_up_about_them_continue_button");
        host.type("sign_up_shared_password_input", "secret1");
        host.type("sign_up_shared_password_confirmation_input", "secret1");
        host.tap("sign_up_shared_password_continue_button");
        host.waitFor(AvatarChooserActivity.class, 10000);
        host.tap("avatar_chooser_cancel_button");
        host.waitFor(VerifyUserActivity.class, 10000);
        assertEquals("bob@example.com", app().getCouple().getOtherUser().getEmail());

        int sent = service.sentEmails("ann@example.com").size();
        host.tap("verify_email_resend_button");
        host.settle(2000);
        assertEquals(sent + 1, service.sentEmails("ann@example.com").size());

        host.tap("verify_email_check_button");
        host.waitFor(VerifyUserActivity.class, 2000);
        service.verify("ann@example.com");
        host.tap("verify_email_check_button");
        host.waitFor(TabBarActivity.class, 10000);
    }

    @Test
    public void signInThenSavedAccountLogsInAgainAndLogsOut() {
        service.createCouple("Ann", "ann@example.com", "Bob", "bob@example.com", "secret1");
        signIn("ann@example.com", "secret1");
        host.waitFor(TabBarActivity.class, 10000);
        assertTrue(app().hasLoginCredentials());

        // The next launch finds the saved account and goes straight to the tabs.
        host = new Host();
        host.launch(SplashActivity.class);
        host.waitFor(TabBarActivity.class, 10000);

        app().logout();
        host.waitFor(GetStartedActivity.class, 5000);
        assertFalse(app().hasLoginCredentials());
    }

    @Test
    public void wrongPasswordIsRefused() {
        service.createCouple("Ann", "ann@example.com", "Bob", "bob@example.com", "secret1");
        signIn("ann@example.com", "wrong");
        host.settle(3000);
        SignInActivity screen = host.waitFor(SignInActivity.class, 5000);
        assertEquals(screen.getString(R.string.sign_in_bad_password),
                ((TextView) screen.findViewById(R.id.signin_error_text_view)).getText().toString());
    }

    @Test
    public void emptyEmailIsRefusedByTheScreen() {
        enterEmail("");
        host.settle(1000);
        host.waitFor(GetStartedActivity.class, 1000);
        assertTrue(host.screen(), host.find("get_started_error") != null);
    }
}
