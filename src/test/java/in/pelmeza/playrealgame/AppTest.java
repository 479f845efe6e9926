package in.pelmeza.playrealgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.squareup.picasso.PicassoProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the stand-in server (stubs/AppServer.java) once, at the port of Global's URLs, keeps the
 * codes it sends by SMS, and opens the app's activities as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Holds the last SMS code for each mobile. The reader thread fills it while the tests read it
     * from their own thread, hence the concurrent map.
     */
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    static Process server;
    /**
     * Counts up within one JVM, so each call gives a mobile that the running server has not seen
     * yet. The server keeps its accounts for as long as it lives.
     */
    static long nextMobile = 9000000000L;
    /**
     * The factory in force before any test goes offline; goOnline puts it back.
     */
    static final SSLSocketFactory online = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void startServer() throws Exception {
        // This runs before every test, ahead of the early return, because each test gets a fresh
        // application.
        Robolectric.setupContentProvider(PicassoProvider.class, "in.pelmeza.playrealgame.com.squareup.picasso");
        // The server starts only once per JVM, so later tests share its process and its accounts.
        if (server != null) {
            return;
        }
        // getPort gives -1 when the URL names no port, so api.server must name one. The stub's
        // path is relative to the working directory.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AppServer.java",
                String.valueOf(URI.create(Global.SERVER).getPort())).redirectErrorStream(true).start();
        // Stops the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        CountDownLatch started = new CountDownLatch(1);
        // Reads the server's output for as long as it runs, which also keeps the process from
        // blocking on a full pipe.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println(line);
                    if (line.startsWith("AppServer on")) {
                        started.countDown();
                    } else if (line.startsWith("SMS to ")) {
                        // "SMS to 9000000000: 042517" stores the code "042517" under the key
                        // "9000000000".
                        String[] sms = line.substring(7).split(": ");
                        codes.put(sms[0], sms[1]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A daemon thread, so it does not keep the JVM alive once the tests end.
        reader.setDaemon(true);
        reader.start();
        assertTrue("the stand-in server started", started.await(60, TimeUnit.SECONDS));
    }

    /** From here to the test's end, the app's requests fail with an IOException, as without a network. */
    static void goOffline() throws Exception {
        SSLContext trustingNoServer = SSLContext.getInstance("TLS");
        // An empty array of trust managers accepts no certificate, so every TLS handshake fails.
        trustingNoServer.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustingNoServer.getSocketFactory());
    }

    @After
    public void goOnline() {
        // Runs after every test, so a test that went offline does not leave the next one offline.
        HttpsURLConnection.setDefaultSSLSocketFactory(online);
    }

    static String newMobile() {
        return String.valueOf(nextMobile++);
    }

    /** The last code that the stand-in sent to this mobile by SMS, once its line is read. */
    static String code(String mobile) throws InterruptedException {
        // Waits at most about 5 s (100 × 50 ms) and gives null if no code arrives. Only the key is
        // checked, so an earlier code for this mobile ends the wait at once.
        for (int i = 0; i < 100 && !codes.containsKey(mobile); i++) {
            Thread.sleep(50);
        }
        return codes.get(mobile);
    }

    /** Asks the stand-in directly, as another device would. */
    static JSONObject call(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** A mobile that is registered and verified; its code is its PIN. */
    static String verifiedMobile() throws Exception {
        String mobile = newMobile();
        // Registering sends a code, and verifying with that code leaves it as the login PIN.
        call(Global.API_REG + "&mobile=" + mobile + "&name=Test");
        call(Global.API_VERIFICATION + "&mobile=" + mobile + "&otp=" + code(mobile));
        return mobile;
    }

    /** The activity that the launcher starts, as the launcher starts it. */
    static LoginActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails unless LoginActivity is the launcher activity.
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Opens the activity that {@code from} started last, with the intent it started it with. */
    static Activity follow(Activity from) throws Exception {
        // If nothing was started, this is null and the next line throws a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper, and lets the app's background work go on, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each advancing the looper by 300 ms and sleeping 50 ms of real time,
        // which is about 10 s in all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue("waited too long", condition.getAsBoolean());
    }
}
