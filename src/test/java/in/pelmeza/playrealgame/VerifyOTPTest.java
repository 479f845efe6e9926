/*
 * Checks VerifyOTP, reached by registering a new mobile. The code from that mobile's SMS verifies
 * it and opens LoginActivity as a fresh task, and the same code then serves as the login PIN that
 * leads on to Dashboard. A wrong code shows the server's message, while an offline attempt shows
 * nothing; in both cases the input is enabled again.
 */
package in.pelmeza.playrealgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class VerifyOTPTest extends AppTest {

    /** The OTP screen as the app opens it: after registering a new mobile. */
    static VerifyOTP verifyScreen(String mobile) throws Exception {
        RegisterActivity register = RegisterActivityTest.register();
        RegisterActivityTest.submit(register, mobile, "Asha", "");
        // The submit must have started VerifyOTP, which holds only for a mobile that is not yet
        // verified.
        return (VerifyOTP) follow(register);
    }

    static void verify(VerifyOTP screen, String otp) throws InterruptedException {
        screen.otp.setText(otp);
        screen.btnVerify.performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || screen.btnVerify.isEnabled());
    }

    @Test
    public void smsCodeOpensLoginAsNewTask() throws Exception {
        String mobile = newMobile();
        VerifyOTP screen = verifyScreen(mobile);
        verify(screen, code(mobile));
        assertEquals("Mobile No. verified. Log in with the OTP", ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(screen).peekNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Testing through the mask lets the intent carry other flags as well.
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, login.getFlags() & newTask);
    }

    @Test
    public void wrongCodeShowsServerMessageAndEnablesInputAgain() throws Exception {
        VerifyOTP screen = verifyScreen(newMobile());
        verify(screen, "wrong");
        assertEquals("Wrong OTP", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.otp.isEnabled() && screen.btnVerify.isEnabled());

        int toasts = ShadowToast.shownToastCount();
        goOffline();
        verify(screen, "wrong again");
        // The offline attempt adds no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(screen.otp.isEnabled() && screen.btnVerify.isEnabled());
    }

    @Test
    public void registerVerifyAndLogInShowsTheAccountOnDashboard() throws Exception {
        String mobile = newMobile();
        VerifyOTP screen = verifyScreen(mobile);
        verify(screen, code(mobile));
        // The verifying code also logs in, because the server keeps the last code sent as the PIN.
        Dashboard dashboard = LoginActivityTest.logIn((LoginActivity) follow(screen), mobile);
        Note stored = new DatabaseHelper(dashboard).getNote(1);
        assertEquals(mobile, stored.getUid());
        assertTrue(((TextView) dashboard.findViewById(R.id.account)).getText().toString().contains(stored.getAid()));
    }
}
