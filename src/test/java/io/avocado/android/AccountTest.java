/*
 * Runs the account screens end to end through Host, which launches activities, types into and taps
 * views by id name, and waits for screens, against the service each test starts. The tests cover
 * sign-up through e-mail verification, sign-in with a saved session across relaunches and logout,
 * a refused password, an empty e-mail, and filling the partner from the phone's contacts.
 * ContactsProvider answers the contacts queries only in the test that registers it.
 */
package io.avocado.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.TextView;

import io.avocado.android.intro.GetStartedActivity;
import io.avocado.android.intro.SignUpAboutYouActivity;
import io.avocado.android.intro.VerifyUserActivity;
import io.avocado.android.tabs.TabBarActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Sign up, sign in, verify and log out, from the start, against the stand-in service. */
public class AccountTest extends AppTestCase {

    @Test
    public void signUpShowsVerifyUntilVerified() {
        // An e-mail the service does not know leads to the sign-up screens: own name, then the
        // partner's name and e-mail, then a shared password typed twice.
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
        // Cancelling the avatar chooser still leads on to the verify screen.
        host.tap("avatar_chooser_cancel_button");
        host.waitFor(VerifyUserActivity.class, 10000);
        assertEquals("bob@example.com", app().getCouple().getOtherUser().getEmail());

        // The count is taken before the tap, so the resend is proven by exactly one more sent
        // e-mail, whatever the sign-up itself sent.
        int sent = service.sentEmails("ann@example.com").size();
        host.tap("verify_email_resend_button");
        host.settle(2000);
        assertEquals(sent + 1, service.sentEmails("ann@example.com").size());

        // Checking before the account is verified must leave the verify screen open; only once the
        // service marks the address verified does the check reach the tabs.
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

        // Logging out must drop the saved credentials and return to the start screen.
        app().logout();
        host.waitFor(GetStartedActivity.class, 5000);
        assertFalse(app().hasLoginCredentials());
    }

    @Test
    public void savedSessionStaysSignedInWhileTheServiceIsUnreachable() {
        service.createCouple("Ann", "ann@example.com", "Bob", "bob@example.com", "secret1");
        signIn("ann@example.com", "secret1");
        host.waitFor(TabBarActivity.class, 10000);

        // The next launch restores the saved session; its sign-in in the background finds no service.
        service.stop();
        relaunchStaysSignedIn();
    }

    @Test
    public void wrongPasswordIsRefused() {
        service.createCouple("Ann", "ann@example.com", "Bob", "bob@example.com", "secret1");
        signIn("ann@example.com", "wrong");
        // Settling lets the refused sign-in request finish before the screen is read; the error
        // text must equal the bad-password string exactly.
        host.settle(3000);
        SignInActivity screen = host.waitFor(SignInActivity.class, 5000);
        assertEquals(screen.getString(R.string.sign_in_bad_password),
                ((TextView) screen.findViewById(R.id.signin_error_text_view)).getText().toString());
    }

    @Test
    public void emptyEmailIsRefusedByTheScreen() {
        enterEmail("");
        // An empty address never leaves the start screen; host.screen() describes what is shown if
        // the error view is missing.
        host.settle(1000);
        host.waitFor(GetStartedActivity.class, 1000);
        assertTrue(host.screen(), host.find("get_started_error") != null);
    }

    @Test
    public void addressBookFillsThePartnerFromAPickedContact() {
        // Registers ContactsProvider under the contacts authority so the app's contact queries
        // reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        enterEmail("ann@example.com");
        host.waitFor(SignUpAboutYouActivity.class, 5000);
        host.type("sign_up_about_you_name_input", "Ann");
        host.tap("sign_up_about_you_continue_button");
        host.tap("sign_up_about_them_address_book_link");
        // The address-book link asks for a contact pick. Answering with contact 7's URI fills the
        // fields with the given name from the name row, not the full display name, and with the
        // e-mail.
        assertEquals(Intent.ACTION_PICK, host.asked().getAction());
        host.answer(new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        assertEquals("Sam", ((TextView) host.find("sign_up_about_them_name_input")).getText().toString());
        assertEquals("sam@example.com", ((TextView) host.find("sign_up_about_them_email_input")).getText().toString());
    }

    /**
     * The phone's address book: contact 7, Sam Lee, with an e-mail row (data2 holds its type, home)
     * before the name row (data2 holds the given name).
     */
    public static class ContactsProvider extends Host.PhoneProvider {
        private static final String[] DATA = {Email.CONTACT_ID, Email.MIMETYPE, Email.DATA1, Email.DATA2};
        /**
         * The e-mail row comes first, so the fields fill correctly only when rows are chosen by
         * mimetype rather than by position.
         */
        private static final Object[][] ROWS = {
            {"7", Email.CONTENT_ITEM_TYPE, "sam@example.com", String.valueOf(Email.TYPE_HOME)},
            {"7", StructuredName.CONTENT_ITEM_TYPE, "Sam Lee", "Sam"},
        };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A contacts URI gets a single _ID column, with one row only when its last segment is
            // 7, so any other id finds no contact.
            if (uri.getPathSegments().get(0).equals("contacts")) {
                MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID});
                if (uri.getLastPathSegment().equals("7")) {
                    contact.addRow(new Object[] {"7"});
                }
                return contact;
            }
            // data, or data/emails: the rows of the contact in the selection's first argument, of
            // the mimetype in its second when there is one.
            boolean emails = uri.getPathSegments().size() > 1;
            MatrixCursor rows = new MatrixCursor(DATA);
            for (Object[] row : ROWS) {
                // args must hold the contact id first. For data/emails only the e-mail row passes,
                // and a second argument narrows to that mimetype, so data with 7 and the name
                // mimetype returns just the name row.
                if (row[0].equals(args[0]) && (!emails || row[1].equals(Email.CONTENT_ITEM_TYPE))
                        && (args.length < 2 || row[1].equals(args[1]))) {
                    rows.addRow(row);
                }
            }
            return rows;
        }
    }
}
