/*
 * Verifies a one-time code for the mobile number passed in the launching Intent. Tapping the
 * button builds a request URL from Global.API_VERIFICATION with the URL-encoded mobile and entered
 * code, stores it in the shared url field, then starts a Verify task. That task fetches the URL
 * over HTTPS off the main thread, turns the body into text with readStream and parses it into the
 * shared jsonObject field, which onPostExecute reads back on the main thread. Status "1" shows the
 * server message and opens LoginActivity in a fresh task; every other outcome re-enables input for
 * another try.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOTP extends AppCompatActivity {
    ImageView main_logo;
    EditText otp;
    AppCompatButton btnVerify;
    JSONObject jsonObject;
    String mobile,deviceId;
    URL url = new URL("https://game-server.example/");
    DatabaseHelper db;
    Note note = new Note();
    HttpsURLConnection con = null;
    ProgressBar progressBar;
    Intent myIntent;
    /**
     * The throws clause is needed because the url field initializer calls the URL constructor,
     * which declares MalformedURLException.
     */
    public VerifyOTP() throws MalformedURLException {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mobile=getIntent().getStringExtra("mobile");
        db = new DatabaseHelper(this);
        // Row 1 is loaded only when the table has rows; otherwise note keeps the freshly
        // constructed Note.
        if(db.getNotesCount() != 0){
            note = db.getNote(1L);
        }

        deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        setContentView(R.layout.activity_verify_otp);
        main_logo= findViewById(R.id.main_logo);
        btnVerify= findViewById(R.id.btnVerify);
        otp= findViewById(R.id.otp);
        progressBar=findViewById(R.id.progressbar);

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // URLEncoder turns a space into "+", so a code typed as "12 34" is sent as
                    // "12+34"; a null mobile extra becomes the text "null". If building the URL
                    // fails, url keeps its previous value and the task below still runs.
                    url = new URL(Global.API_VERIFICATION+"&mobile="+URLEncoder.encode(String.valueOf(mobile), "UTF-8")+"&otp="+URLEncoder.encode(otp.getText().toString(), "UTF-8"));

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                new Verify().execute();
            }
        });
    }
    class Verify extends AsyncTask<String, String, String> {
        String server_response;
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the field and button keeps a second tap from starting another task that
            // would share url, con and jsonObject.
            progressBar.setVisibility(View.VISIBLE);
            otp.setEnabled(false);
            btnVerify.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            jsonObject = null;
            try {
                Log.d("URL",url.toString());
                con = (HttpsURLConnection) url.openConnection();
                // Only an HTTP 200 response is read and parsed; any other code, an IO error or an
                // unparsable body leaves jsonObject null, not holding an earlier attempt's answer.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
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
            // The result travels through the jsonObject field rather than this return value, so
            // onPostExecute ignores its parameter.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            progressBar.setVisibility(View.GONE);
            // No usable response: let the user try again
            if (jsonObject == null) {
                otp.setEnabled(true);
                btnVerify.setEnabled(true);
                return;
            }
            try {
                if(jsonObject.getString("status").equals("1")){
                    Toast.makeText(getBaseContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    myIntent = new Intent(getApplicationContext(),LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK drops the existing back stack, so Back from the
                    // login screen cannot return here.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(myIntent);
                }else
                {
                    otp.setEnabled(true);
                    btnVerify.setEnabled(true);
                    Toast.makeText(getBaseContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A response without "status" or "message": let the user try again
                otp.setEnabled(true);
                btnVerify.setEnabled(true);
            }

        }
    }
    /**
     * Copies the stream one byte at a time until read returns -1 and decodes the bytes with the
     * platform default charset. A read failure returns "", which the JSONObject constructor
     * rejects, so doInBackground leaves jsonObject null.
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
}
