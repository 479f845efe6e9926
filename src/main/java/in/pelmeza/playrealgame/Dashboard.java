package in.pelmeza.playrealgame;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened after login with the account id in the "aid" extra; shows that account.
 */
public class Dashboard extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra returns null when the intent has no "aid" extra, and that null goes into
        // the account string as its format argument.
        setContentView(R.layout.activity_dashboard);
        TextView account = findViewById(R.id.account);
        account.setText(getString(R.string.account, getIntent().getStringExtra("aid")));
    }
}
