/*
 * Shows TextFragment as a dialog inside an activity, passing along this activity's intent extras
 * as the fragment's arguments.
 */
package hk.edu.lorsatix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import hk.edu.lorsatix.R;

public class DialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frag_no_toolbar);
        TextFragment fragment = new TextFragment();
        fragment.setArguments(getIntent().getExtras());
        fragment.show(getSupportFragmentManager(), "text");
    }
}
