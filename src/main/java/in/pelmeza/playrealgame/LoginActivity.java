/*
 * Signs a user in with a mobile number and six-character PIN, or asks the server to resend an OTP,
 * each through an HTTPS GET whose JSON reply decides the next step. onCreate starts getLogo, which
 * keeps the inputs disabled until a logo URL arrives. Each button handler writes its request into
 * the shared url field before starting its task, because doInBackground reads that field, not its
 * arguments. The worker thread leaves the parsed reply in jsonObject for onPostExecute on the main
 * thread. A successful login stores the returned aid as note row 1 and opens Dashboard.
 */
package in.pelmeza.playrealgame;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * jsonObject holds the parsed reply of the latest request, written on the worker thread and
     * read in onPostExecute; data is the "data" object of a successful login reply.
     */
    JSONObject jsonObject, data;

    JSONArray jsonArray;
    ImageView main_logo;
    String logo_url;
    AppCompatButton btnLogin, btnResend;
    /**
     * Replaced in onCreate by database row 1 when the table has rows; otherwise it stays this
     * empty Note.
     */
    Note note = new Note();

    /**
     * Each task reads url as it stands when its doInBackground runs, so every handler assigns it
     * before calling execute().
     */
    URL url = new URL("https://appserver.example/");
    /**
     * Shared by all three tasks; each opens it in doInBackground and disconnects it in finally.
     */
    HttpsURLConnection con = null;

    EditText mobile, pin;
    TextView lnkRegister;
    ProgressBar progressBar;
    /**
     * The device's ANDROID_ID, sent as device_id with both the login and the OTP request.
     */
    String deviceId;
    DatabaseHelper db;
    Intent myIntent;

    /**
     * Declares the exception because Java requires constructors to declare checked exceptions that
     * field initializers, here the one for url, can throw.
     */
    public LoginActivity() throws MalformedURLException {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new DatabaseHelper(this);

        // getNote(1) is only tried when the table has rows, so a first launch keeps the empty
        // Note.
        if (db.getNotesCount() != 0) {
            note = db.getNote(1);
        }

        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Must come before the findViewById calls below, which find nothing until the layout is
        // set.
        setContentView(R.layout.activity_login);

        main_logo = findViewById(R.id.main_logo);

        btnLogin = findViewById(R.id.btnLogin);
        btnResend = findViewById(R.id.btnResend);
        mobile = findViewById(R.id.mobile);
        pin = findViewById(R.id.pin);
        lnkRegister = findViewById(R.id.lnkRegister);
        progressBar = findViewById(R.id.progressbar);

        // execute() runs onPreExecute at once on the main thread, so the inputs are disabled
        // before onCreate returns and neither button can start a request until getLogo enables
        // them.
        try {
            url = new URL(Global.API_LOGO);
            new getLogo().execute();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Built before validation; when validation fails no task starts and the next
                    // click replaces it. The PIN is URL-encoded so a character such as & stays
                    // inside the pswd value, e.g. "12&456" goes out as 12%26456.
                    url = new URL(
                            Global.API_LOGIN
                                    + "&mobile=" + mobile.getText().toString()
                                    + "&pswd=" + URLEncoder.encode(pin.getText().toString(), "UTF-8")
                                    + "&device_id=" + deviceId
                    );
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // reached in practice.
                    e.printStackTrace();
                }


                Boolean boolean_mobile = true;
                Boolean boolean_pin = true;

                // Mobile must be exactly 10 characters with a first digit of 6 or more, so
                // "9876543210" passes and "5876543210" fails, as does a first character that is no
                // digit. Because || short-circuits, charAt(0) runs only when the length is 10.
                if (
                        mobile.getText().toString().length() != 10 ||
                                Character.digit(mobile.getText().toString().charAt(0), 10) < 6
                )
                    boolean_mobile = false;

                // Only the length is checked: "123456" and "12ab56" both pass, "12345" fails.
                if (pin.getText().toString().length() != 6)
                    boolean_pin = false;

                // A request goes out only when both checks pass; otherwise only the toast appears.
                if (boolean_mobile && boolean_pin) {
                    new Login().execute();
                } else {
                    Toast.makeText(getBaseContext(), "Invalid Mobile No. or PIN", Toast.LENGTH_LONG).show();
                }
            }
        });

        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    url = new URL(
                            Global.API_OTP
                                    + "&mobile=" + mobile.getText().toString()
                                    + "&device_id=" + deviceId
                    );
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                // Only the mobile rule applies here, so the PIN field may be empty.
                Boolean boolean_mobile = true;

                if (
                        mobile.getText().toString().length() != 10 ||
                                Character.digit(mobile.getText().toString().charAt(0), 10) < 6
                )
                    boolean_mobile = false;

                if (boolean_mobile) {
                    new Resend().execute();
                } else {
                    Toast.makeText(getBaseContext(), "Invalid Mobile No.", Toast.LENGTH_LONG).show();
                }
            }
        });

        lnkRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() removes this screen, so back from RegisterActivity does not return
                // here; its own link starts a new LoginActivity.
                Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Copies the stream one byte at a time until read() returns -1, then decodes the bytes with
     * the platform default charset. An IOException yields "", which new JSONObject rejects, so the
     * calling task ends with jsonObject null.
     */
    private String readStream(InputStream is) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i = is.read();
            while (i != -1) {
                bo.write(i);
                i = is.read();
            }
            return bo.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /** Lets the user try again after a request that gave no usable response. */
    private void enableInputs() {
        mobile.setEnabled(true);
        pin.setEnabled(true);
        btnLogin.setEnabled(true);
        btnResend.setEnabled(true);
    }

    /**
     * Does not clear jsonObject first; it runs before any other task can start, while the field
     * still holds its initial null.
     */
    class getLogo extends AsyncTask<String, String, String> {
        String server_response;
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            mobile.setEnabled(false);
            pin.setEnabled(false);
            btnLogin.setEnabled(false);
            // Resend as well, so that no other task shares url and jsonObject with this one
            btnResend.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                Log.d("URL", url.toString());
                // A non-200 status skips parsing and leaves jsonObject as it was; IOException and
                // JSONException are only printed.
                con = (HttpsURLConnection) url.openConnection();
                if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    //Server returned HTTP_OK, so read the response
                    server_response = readStream(con.getInputStream());
                    Log.v("CatalogClient", server_response);
                    jsonObject = new JSONObject(server_response);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Closes the response stream and releases the connection
                if (con != null) {
                    con.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            progressBar.setVisibility(View.GONE);
            // No response keeps the inputs disabled, as a response without "logo" does
            if (jsonObject == null) {
                return;
            }
            try {
                logo_url = jsonObject.getString("logo");
                // Picasso loads the image asynchronously, so the inputs below are enabled without
                // waiting for it.
                Picasso.get().load(logo_url).into(main_logo);
                mobile.setEnabled(true);
                pin.setEnabled(true);
                btnLogin.setEnabled(true);
                btnResend.setEnabled(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server to resend the OTP; whatever the status, the user sees the reply's "message"
     * and gets the inputs back.
     */
    class Resend extends AsyncTask<String, String, String> {
        String server_response;
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            mobile.setEnabled(false);
            pin.setEnabled(false);
            btnLogin.setEnabled(false);
            btnResend.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            // A failed request must not leave an earlier task's response to be read as its own
            jsonObject = null;
            try {
                Log.d("URL", url.toString());
                con = (HttpsURLConnection) url.openConnection();
                if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    //Server returned HTTP_OK, so read the response
                    server_response = readStream(con.getInputStream());
                    Log.v("CatalogClient", server_response);
                    jsonObject = new JSONObject(server_response);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Closes the response stream and releases the connection
                if (con != null) {
                    con.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            progressBar.setVisibility(View.GONE);
            // No usable response: let the user try again
            if (jsonObject == null) {
                enableInputs();
                return;
            }
            try {
                // Compared as text; getString turns a numeric 1 into "1", so both forms match.
                // Both branches show "message" and re-enable the inputs, differing only in order.
                if (jsonObject.getString("status").equals("1")) {
                    Toast.makeText(getBaseContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    mobile.setEnabled(true);
                    pin.setEnabled(true);
                    btnLogin.setEnabled(true);
                    btnResend.setEnabled(true);
                } else {
                    mobile.setEnabled(true);
                    pin.setEnabled(true);
                    btnLogin.setEnabled(true);
                    btnResend.setEnabled(true);
                    Toast.makeText(getBaseContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A response without the keys read above: let the user try again
                enableInputs();
            }
        }
    }

    /**
     * Sends the credentials; on status "1" it saves the session and moves to Dashboard, otherwise
     * it shows the server's message and restores the inputs.
     */
    class Login extends AsyncTask<String, String, String> {

        String server_response;
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            mobile.setEnabled(false);
            pin.setEnabled(false);
            btnLogin.setEnabled(false);
            btnResend.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            // A failed request must not leave an earlier task's response to be read as its own
            jsonObject = null;
            try {
                // The query carries the PIN, so only the endpoint is logged
                Log.d("URL", url.getProtocol() + "://" + url.getHost() + url.getPath());
                con = (HttpsURLConnection) url.openConnection();
                if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    //Server returned HTTP_OK, so read the response
                    server_response = readStream(con.getInputStream());
                    Log.v("CatalogClient", server_response);
                    jsonObject = new JSONObject(server_response);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Closes the response stream and releases the connection
                if (con != null) {
                    con.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            progressBar.setVisibility(View.GONE);
            // No usable response: let the user try again
            if (jsonObject == null) {
                enableInputs();
                return;
            }
            try {
                // Status "1" also needs a data object with an aid string; if either is missing,
                // the catch below re-enables the inputs after the toast has already shown.
                if (jsonObject.getString("status").equals("1")) {
                    Toast.makeText(getBaseContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    data = jsonObject.getJSONObject("data");

                    // A separate helper on the application context; the row uses id 1, the id
                    // onCreate reads back with getNote(1).
                    DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                    Note n = new Note();
                    n.setId(1);
                    n.setAid(data.getString("aid"));
                    // uid is read from the field after the request, and it still matches what was
                    // sent because the input stayed disabled meanwhile.
                    n.setUid(mobile.getText().toString());
                    db.insertNote(n);

                    Intent intent = new Intent(getApplicationContext(), Dashboard.class);
                    intent.putExtra("aid",data.getString("aid"));
                    // finish() removes the login screen, so back from Dashboard does not return to
                    // it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Any status other than "1" counts as a refusal.
                    mobile.setEnabled(true);
                    pin.setEnabled(true);
                    btnLogin.setEnabled(true);
                    btnResend.setEnabled(true);
                    Toast.makeText(getBaseContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A response without the keys read above: let the user try again
                enableInputs();
            }
        }
    }

}
