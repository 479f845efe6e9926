/*
 * Drives LoginActivity under Robolectric against the local HTTPS server that AppTest starts,
 * reaching the activity's fields (mobile, pin, btnLogin, btnResend, progressBar, lnkRegister,
 * main_logo) directly, so those must stay visible in the package. A launch loads the server logo
 * and only then enables input. A login with the mobile's last SMS code stores the account as row 1
 * and opens Dashboard. Server refusals are shown as toasts, failed requests show nothing, and
 * malformed input is refused locally. AppTest restores the network after each test, so goOffline
 * lasts only until that test ends.
 */
package in.pelmeza.playrealgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    /**
     * The login button becomes usable only after the logo request succeeds, so this needs the
     * server reachable.
     */
    static LoginActivity ready() throws InterruptedException {
        LoginActivity login = launch();
        waitFor(() -> login.btnLogin.isEnabled());
        return login;
    }

    @Test
    public void startShowsServerLogoThenEnablesInputs() throws Exception {
        LoginActivity login = launch();
        assertTrue(login.findViewById(R.id.btnLogin) instanceof AppCompatButton);
        waitFor(() -> login.main_logo.getDrawable() instanceof BitmapDrawable);
        assertTrue(login.mobile.isEnabled() && login.pin.isEnabled() && login.btnLogin.isEnabled());
        assertEquals(View.GONE, login.progressBar.getVisibility());
    }

    @Test
    public void loginStoresAccountAndOpensDashboard() throws Exception {
        String mobile = verifiedMobile();
        // The aid is fetched first with a direct login; logging in does not change the server's
        // code, so the same code still works as PIN below.
        String aid = call(Global.API_LOGIN + "&mobile=" + mobile + "&pswd=" + code(mobile))
                .getJSONObject("data").getString("aid");
        Dashboard dashboard = logIn(launch(), mobile);

        // Login writes the account under id 1, the row that each login replaces.
        Note stored = new DatabaseHelper(RuntimeEnvironment.getApplication()).getNote(1);
        assertEquals(aid, stored.getAid());
        assertEquals(mobile, stored.getUid());
        assertEquals(aid, dashboard.getIntent().getStringExtra("aid"));
        assertTrue(((TextView) dashboard.findViewById(R.id.account)).getText().toString().contains(aid));
    }

    /** Logs in with the mobile's last code as PIN and opens the Dashboard that login starts. */
    static Dashboard logIn(LoginActivity login, String mobile) throws Exception {
        waitFor(() -> login.btnLogin.isEnabled());
        login.mobile.setText(mobile);
        login.pin.setText(code(mobile));
        login.btnLogin.performClick();
        // The activity finishes only after a successful login has started Dashboard; follow then
        // builds Dashboard from that very intent.
        waitFor(login::isFinishing);
        return (Dashboard) follow(login);
    }

    @Test
    public void wrongPinShowsServerMessageAndEnablesInputsAgain() throws Exception {
        LoginActivity login = ready();
        login.mobile.setText(verifiedMobile());
        login.pin.setText("wrong!");
        login.btnLogin.performClick();
        // The button is disabled right after the click, while the request is still pending, and is
        // enabled again when the reply arrives.
        assertFalse(login.btnLogin.isEnabled());
        waitFor(() -> login.btnLogin.isEnabled());
        // The toast text is the server's JSON message, passed through unchanged.
        assertEquals("Wrong Mobile No. or PIN", ShadowToast.getTextOfLatestToast());
        assertTrue(login.mobile.isEnabled() && login.pin.isEnabled() && login.btnResend.isEnabled());
        assertFalse(login.isFinishing());
    }

    @Test
    public void failedRequestsNeitherCrashNorLockTheScreen() throws Exception {
        LoginActivity login = ready();
        login.mobile.setText("9876543210");
        login.pin.setText("123456");
        // Going offline after ready means the logo is already shown, so only the login and resend
        // requests fail.
        goOffline();
        login.btnLogin.performClick();
        waitFor(() -> login.btnLogin.isEnabled());
        login.btnResend.performClick();
        waitFor(() -> login.btnResend.isEnabled());
        // Neither failed request shows a toast, and both buttons come back enabled.
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(login.isFinishing());

        // Launched offline, the logo request fails: the progress bar hides, yet login stays
        // disabled.
        LoginActivity offline = launch();
        waitFor(() -> offline.progressBar.getVisibility() == View.GONE);
        assertFalse(offline.btnLogin.isEnabled());
    }

    @Test
    public void badMobileOrPinIsRefusedWithoutRequest() throws Exception {
        LoginActivity login = ready();
        // Local checks refuse a mobile starting with 5, a five-digit PIN, "+919876543" and a
        // nine-digit mobile for resend; each refusal toasts at once, so no waiting is needed.
        login.mobile.setText("5876543210");
        login.pin.setText("123456");
        login.btnLogin.performClick();
        assertEquals("Invalid Mobile No. or PIN", ShadowToast.getTextOfLatestToast());
        login.mobile.setText("9876543210");
        login.pin.setText("12345");
        login.btnLogin.performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        login.mobile.setText("+919876543");
        login.pin.setText("123456");
        login.btnLogin.performClick();
        assertEquals(3, ShadowToast.shownToastCount());
        login.mobile.setText("987654321");
        login.btnResend.performClick();
        assertEquals("Invalid Mobile No.", ShadowToast.getTextOfLatestToast());
        // Enabled buttons and a hidden progress bar show that no request was started.
        assertTrue(login.btnLogin.isEnabled() && login.btnResend.isEnabled());
        assertEquals(View.GONE, login.progressBar.getVisibility());
    }

    @Test
    public void resendShowsServerMessage() throws Exception {
        String mobile = verifiedMobile();
        LoginActivity login = ready();
        login.mobile.setText(mobile);
        login.btnResend.performClick();
        // The reply arrives asynchronously, so the test waits for the toast count rather than
        // reading it at once.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("OTP sent to " + mobile, ShadowToast.getTextOfLatestToast());

        String unknown = newMobile();
        login.mobile.setText(unknown);
        login.btnResend.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Mobile No. not registered", ShadowToast.getTextOfLatestToast());
        // No SMS line was printed for the unregistered mobile.
        assertNull(codes.get(unknown));
        assertTrue(login.btnResend.isEnabled());
    }

    @Test
    public void registerLinkOpensRegisterActivity() throws Exception {
        LoginActivity login = launch();
        login.lnkRegister.performClick();
        assertTrue(follow(login) instanceof RegisterActivity);
        // Following the link also finishes the login screen.
        assertTrue(login.isFinishing());
    }
}
