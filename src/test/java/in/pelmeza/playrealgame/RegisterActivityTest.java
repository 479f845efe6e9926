/*
 * Drives RegisterActivity, opened through the login screen's link as a user would open it, against
 * the test server. A new or still unverified mobile opens VerifyOTP with the mobile as extra. A
 * verified mobile gets the server's refusal as a toast, and offline requests show nothing. A blank
 * name or a malformed referrer is refused before any request.
 */
package in.pelmeza.playrealgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTest {

    /** The registration screen as the app opens it: from the login screen's link. */
    static RegisterActivity register() throws Exception {
        LoginActivity login = launch();
        login.lnkRegister.performClick();
        RegisterActivity register = (RegisterActivity) follow(login);
        // Registration becomes usable only after the logo has loaded.
        waitFor(() -> register.btnRegister.isEnabled());
        return register;
    }

    /**
     * The email field is left untouched, so an empty email must be accepted.
     */
    static Intent submit(RegisterActivity register, String mobile, String name, String referrer)
            throws InterruptedException {
        register.mobile.setText(mobile);
        register.name.setText(name);
        register.refer_mobile.setText(referrer);
        register.btnRegister.performClick();
        // The wait ends either on success, when an activity is started, or when the button is
        // usable again after a refusal or failure. peek leaves the intent queued, so follow can
        // still read it afterwards, as VerifyOTPTest does.
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null || register.btnRegister.isEnabled());
        return shadowOf(register).peekNextStartedActivity();
    }

    @Test
    public void startShowsServerLogoThenEnablesInputs() throws Exception {
        RegisterActivity register = register();
        waitFor(() -> register.main_logo.getDrawable() instanceof BitmapDrawable);
        assertTrue(register.mobile.isEnabled() && register.name.isEnabled() && register.email.isEnabled()
                && register.refer_mobile.isEnabled());
    }

    @Test
    public void newMobileOpensVerifyOtpAndSoDoesRegisteringItAgain() throws Exception {
        String mobile = newMobile();
        // The ten-digit referrer starting with 9 is accepted, and an empty one is accepted further
        // down.
        Intent verify = submit(register(), mobile, "Asha", "9123456789");
        assertEquals("Registered. OTP sent to " + mobile, ShadowToast.getTextOfLatestToast());
        assertEquals(VerifyOTP.class.getName(), verify.getComponent().getClassName());
        assertEquals(mobile, verify.getStringExtra("mobile"));

        // For an unverified mobile the server answers status 3 and sends a new code; the app then
        // opens VerifyOTP without a toast, so the count stays at 1.
        verify = submit(register(), mobile, "Asha", "");
        assertEquals(VerifyOTP.class.getName(), verify.getComponent().getClassName());
        assertEquals(mobile, verify.getStringExtra("mobile"));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void verifiedMobileShowsServerMessageAndEnablesInputsAgain() throws Exception {
        RegisterActivity register = register();
        // Status 0 from the server: no screen is started, and the inputs are enabled again.
        assertNull(submit(register, verifiedMobile(), "Asha", ""));
        assertEquals("Mobile No. already registered", ShadowToast.getTextOfLatestToast());
        assertTrue(register.mobile.isEnabled() && register.name.isEnabled() && register.refer_mobile.isEnabled());
    }

    @Test
    public void failedRequestsNeitherCrashNorLockTheScreen() throws Exception {
        RegisterActivity register = register();
        goOffline();
        assertNull(submit(register, newMobile(), "Asha", ""));
        assertEquals(0, ShadowToast.shownToastCount());

        // Opened offline, the logo request fails, the progress bar hides, and registration stays
        // disabled.
        LoginActivity login = launch();
        login.lnkRegister.performClick();
        RegisterActivity offline = (RegisterActivity) follow(login);
        waitFor(() -> offline.progressBar.getVisibility() == View.GONE);
        assertFalse(offline.btnRegister.isEnabled());
    }

    @Test
    public void emptyNameOrBadReferrerIsRefusedWithoutRequest() throws Exception {
        RegisterActivity register = register();
        String mobile = newMobile();
        // Cases: a whitespace-only name, a nine-digit referrer, a referrer starting with 5, and
        // "+912345678".
        for (String[] nameAndReferrer : new String[][]{{"  ", ""}, {"Asha", "912345678"}, {"Asha", "5123456789"}, {"Asha", "+912345678"}}) {
            assertNull(submit(register, mobile, nameAndReferrer[0], nameAndReferrer[1]));
            assertEquals("Invalid Mobile No. or Name or Referrer Mobile No.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(View.GONE, register.progressBar.getVisibility());
        // No code was sent for this mobile, so no register request reached the server.
        assertNull(codes.get(mobile));
    }

    @Test
    public void loginLinkOpensLoginActivity() throws Exception {
        RegisterActivity register = register();
        register.lnkLogin.performClick();
        assertTrue(follow(register) instanceof LoginActivity);
        assertTrue(register.isFinishing());
    }
}
