/*
 * Hosts the login dialog. It copies three boolean flags from the launching intent into a
 * LoginFragment's arguments and shows that fragment, and the dialog finishes this activity when it
 * closes.
 */
package hk.edu.lorsatix.settings.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import hk.edu.lorsatix.R;

public class LoginActivity extends AppCompatActivity {

    /**
     * Keys shared by the intent extras and the fragment arguments that LoginFragment reads.
     */
    public static final String EXTRA_WANT_PW = "wantpw";
    public static final String EXTRA_SHOW_ACK = "showackonly";
    public static final String EXTRA_IS_SKIP = "isSkip";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frag_no_toolbar);

        // The dialog is shown only on first creation. After recreation the fragment manager
        // restores the dialog, so showing it again would stack a second one.
        if (savedInstanceState == null) {
            LoginFragment frag = new LoginFragment();
            Bundle args = new Bundle();
            args.putBoolean(EXTRA_WANT_PW, getIntent().getBooleanExtra(EXTRA_WANT_PW, false));
            args.putBoolean(EXTRA_SHOW_ACK, getIntent().getBooleanExtra(EXTRA_SHOW_ACK, false));
            // Unlike the other two flags this defaults to true, so the "skip" label is shown
            // unless the caller passes false.
            args.putBoolean(EXTRA_IS_SKIP, getIntent().getBooleanExtra(EXTRA_IS_SKIP, true));
            frag.setArguments(args);
            frag.show(getSupportFragmentManager(), "dialog");
        }
    }

}
