/*
 * Registers a new user by mobile number, name, email and optional referrer number through an HTTPS
 * GET, then sends the user to OTP verification. onCreate starts getLogo, which keeps the inputs
 * disabled until a logo URL arrives. The button handler validates the fields and writes the
 * request into the shared url field before starting Register, whose doInBackground reads it and
 * leaves the parsed reply in jsonObject for onPostExecute on the main thread. Statuses "1" and "3"
 * both open VerifyOTP with the mobile number; any other status shows the server's message.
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

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Parsed reply of the latest request, written on the worker thread and read in onPostExecute.
     */
    JSONObject jsonObject;

    ImageView main_logo;
    String logo_url;
    AppCompatButton btnRegister;
    /**
     * Replaced by database row 1 in onCreate when the table has rows.
     */
    Note note = new Note();

    /**
     * Read by each task's doInBackground as it stands then; this initializer can throw
     * MalformedURLException, which is why the constructor declares it.
     */
    URL url = new URL("https://appserver.example/");
    HttpsURLConnection con = null;

    EditText mobile, name, email,refer_mobile;
    TextView lnkLogin;
    ProgressBar progressBar;
    String deviceId;
    DatabaseHelper db;
    /**
     * Holds the VerifyOTP intent built in Register.onPostExecute.
     */
    Intent myIntent;

    public RegisterActivity() throws MalformedURLException {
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

        setContentView(R.layout.activity_register);

        main_logo = findViewById(R.id.main_logo);

        btnRegister = findViewById(R.id.btnRegister);
        mobile = findViewById(R.id.mobile);
        name = findViewById(R.id.name);
        email = findViewById(R.id.email);
        refer_mobile = findViewById(R.id.refer_mobile);
        progressBar = findViewById(R.id.progressbar);
        lnkLogin = findViewById(R.id.lnkLogin);

        // execute() runs onPreExecute at once on the main thread, so the inputs are disabled
        // before onCreate returns and Register cannot start until getLogo enables them.
        try {
            url = new URL(Global.API_LOGO);
            new getLogo().execute();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Name and email are URL-encoded so spaces or & stay within their values, e.g.
                    // "A & B" goes out as A+%26+B; mobile and mobile_refer are appended as typed.
                    url = new URL(
                            Global.API_REG
                                    + "&mobile=" + mobile.getText().toString()
                                    + "&name=" + URLEncoder.encode(name.getText().toString(), "UTF-8")
                                    + "&email=" + URLEncoder.encode(email.getText().toString(), "UTF-8")
                                    + "&mobile_refer=" + refer_mobile.getText().toString()
                    );
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // reached in practice.
                    e.printStackTrace();
                }


                Boolean boolean_mobile = true;
                Boolean boolean_name = true;
                Boolean boolean_referal = true;

                // Mobile rule: exactly 10 characters with a first digit of 6 or more;
                // short-circuit guards charAt(0), and a first character that is no digit fails.
                if (
                        mobile.getText().toString().length() != 10 ||
                                Character.digit(mobile.getText().toString().charAt(0), 10) < 6
                )
                    boolean_mobile = false;

                // trim() makes a name of only spaces count as empty, so "   " fails while " A "
                // passes. The email field is sent without any check.
                if (
                        name.getText().toString().trim().length() == 0
                )
                    boolean_name = false;

                // The referrer number is optional, but must be valid when given
                if (
                        refer_mobile.getText().toString().length() != 10 && refer_mobile.getText().toString().length() != 0
                )
                    boolean_referal = false;

                // The first-digit check applies only at length 10, so an empty referrer never
                // reaches charAt(0).
                if (refer_mobile.getText().toString().length() == 10) {
                    // Worked cases: "" passes, "98765" fails on length, "5876543210" fails here on
                    // its first digit, "9876543210" passes.
                    if (
                            Character.digit(refer_mobile.getText().toString().charAt(0), 10) < 6
                    )
                        boolean_referal = false;
                }



                // All three checks must pass; one toast covers every field, and no request is
                // sent.
                if (boolean_mobile && boolean_name && boolean_referal ) {
                    new Register().execute();
                } else {
                    Toast.makeText(getBaseContext(), "Invalid Mobile No. or Name or Referrer Mobile No.", Toast.LENGTH_LONG).show();
                }
            }
        });

        lnkLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new LoginActivity and finishes this one, so back does not return to the
                // registration form.
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Copies the stream byte by byte until -1 and decodes it with the platform default charset; an
     * IOException gives "", which JSONObject rejects, leaving jsonObject null.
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
        name.setEnabled(true);
        email.setEnabled(true);
        refer_mobile.setEnabled(true);
        btnRegister.setEnabled(true);
    }

    /**
     * Does not clear jsonObject first; it runs before Register can start, while the field still
     * holds its initial null.
     */
    class getLogo extends AsyncTask<String, String, String> {
        String server_response;
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            name.setEnabled(false);
            email.setEnabled(false);
            refer_mobile.setEnabled(false);
            btnRegister.setEnabled(false);
            mobile.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                Log.d("URL", url.toString());
                // A non-200 status skips parsing; exceptions are only printed and leave jsonObject
                // unchanged.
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
                // Picasso loads the image asynchronously, so the inputs are enabled without
                // waiting for it.
                Picasso.get().load(logo_url).into(main_logo);
                name.setEnabled(true);
                email.setEnabled(true);
                refer_mobile.setEnabled(true);
                btnRegister.setEnabled(true);
                mobile.setEnabled(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the registration; statuses "1" and "3" lead to VerifyOTP, and any other status or a
     * failed request gives the inputs back.
     */
    class Register extends AsyncTask<String, String, String> {
        String server_response;
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            mobile.setEnabled(false);
            name.setEnabled(false);
            email.setEnabled(false);
            refer_mobile.setEnabled(false);
            btnRegister.setEnabled(false);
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
                if (jsonObject.getString("status").equals("1")) {
                    Toast.makeText(getBaseContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    // This activity is not finished, so it stays behind VerifyOTP with its inputs
                    // as onPreExecute left them.
                    myIntent = new Intent(getApplicationContext(), VerifyOTP.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.putExtra("mobile", mobile.getText().toString());
                    startActivity(myIntent);
                } else if (jsonObject.getString("status").equals("3")) {

                    // Status "3" opens the same VerifyOTP screen as "1", only without showing the
                    // message.
                    myIntent = new Intent(getApplicationContext(), VerifyOTP.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.putExtra("mobile", mobile.getText().toString());
                    startActivity(myIntent);

                } else {
                    // Any other status counts as a refusal: the inputs come back and the server's
                    // message is shown.
                    mobile.setEnabled(true);
                    name.setEnabled(true);
                    email.setEnabled(true);
                    refer_mobile.setEnabled(true);
                    btnRegister.setEnabled(true);
                    Toast.makeText(getBaseContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A response without "status" or "message": let the user try again
                enableInputs();
            }
        }
    }
}
