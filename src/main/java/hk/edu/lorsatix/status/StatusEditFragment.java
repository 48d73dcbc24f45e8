/*
 * Shows a dialog where the user edits their status text and posts the new text to the update
 * endpoint, starting from the "status" argument. A TextWatcher keeps a remaining-character counter
 * against a 145-character limit and animates the counter's colour into and out of a highlight
 * colour. It enables OK only when the text is non-empty, within the limit and different from the
 * original. On OK the inputs are swapped for a progress bar and a Volley POST is queued. Success
 * calls onResume on the target fragment and dismisses the dialog, while failure brings the inputs
 * back.
 */
package hk.edu.lorsatix.status;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.EncryptUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;

import java.util.HashMap;
import java.util.Map;

public class StatusEditFragment extends DialogFragment {

    /**
     * Endpoint for the POST built in the OK handler; the body comes from getParams below.
     */
    public static final String url = "https://cl.school.example/mobile/common/social/update_status.php";
    private EditText et;
    private TextView textLength;
    private Button cancelBtn;
    private Button okBtn;
    private ProgressBar loader;
    private String sid;
    private String cls;
    /**
     * Counter colour from the layout, captured once in onCreateView so both animations can start
     * from or return to it.
     */
    private int textLengthColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Material dialog theme on API 21 and above, Holo below; neither shows a title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);
        else
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not close it, so an edit ends through Cancel or a
        // successful post.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_status_edit, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.view_toolbar);
        toolbar.setTitle(R.string.status_edit);

        // Missing preferences give empty strings, which are then sent unchanged as "sid" and "cl".
        sid = SettingsUtil.getSharedPreference(getActivity()).getString("eclass.sid", "");
        cls = SettingsUtil.getSharedPreference(getActivity()).getString("eclass.class", "");
        et = (EditText) v.findViewById(R.id.view_et);
        textLength = (TextView) v.findViewById(R.id.length_count_tv);
        textLengthColor = textLength.getCurrentTextColor();

        // The text is set before the watcher is attached, so seeding does not run the watcher; the
        // counter is set up separately further down. getArguments() must be non-null and should
        // carry "status".
        et.setText(getArguments().getString("status"));
        et.setSelectAllOnFocus(true);
        et.setPadding(et.getPaddingLeft(), et.getPaddingTop(), (int) getResources().getDimension(R.dimen.padding_mlarge), et.getPaddingBottom());
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows 145 minus the length and can go negative: 150 characters shows
                // "-5", disables OK and turns the counter to the highlight colour.
                int end = s.length();
                // This first choice is always overridden by one of the two branches below.
                if (et.getText().toString().equals(getArguments().getString("status")))
                    okBtn.setEnabled(false);
                else
                    okBtn.setEnabled(true);
                textLength.setText(String.valueOf(145 - end));
                if (end > 145 || end <= 0) {
                    okBtn.setEnabled(false);
                    // The animation starts only if the counter is not already the highlight
                    // colour, so extra keystrokes past the limit do not restart it.
                    if (textLength.getCurrentTextColor() != Color.parseColor("#fff44336")) {
                        ObjectAnimator anim = ObjectAnimator.ofObject(textLength, "textColor", new ArgbEvaluator(), textLengthColor, Color.parseColor("#fff44336"));
                        anim.setDuration(200);
                        anim.start();
                    }
                } else {
                    // Within 1..145 characters, OK is enabled only when the text differs from the
                    // original; retyping the original status disables it again.
                    okBtn.setEnabled(!et.getText().toString().equals(getArguments().getString("status")));
                    if (textLength.getCurrentTextColor() != textLengthColor) {
                        // The reverse animation always starts from the highlight colour and ends
                        // at the saved layout colour.
                        ObjectAnimator anim = ObjectAnimator.ofObject(textLength, "textColor", new ArgbEvaluator(), Color.parseColor("#fff44336"), textLengthColor);
                        anim.setDuration(200);
                        anim.start();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Initial counter for the seeded text; a 20-character status shows "125".
        textLength.setText(String.valueOf(145 - et.getText().length()));
        cancelBtn = (Button) v.findViewById(R.id.cancel_btn);
        okBtn = (Button) v.findViewById(R.id.ok_btn);
        loader = (ProgressBar) v.findViewById(R.id.view_load);

        // OK stays disabled until the watcher sees an edit.
        okBtn.setEnabled(false);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is locked and both buttons are replaced by the loader, so the text read in
                // getParams cannot change and OK cannot be pressed twice.
                et.setEnabled(false);
                cancelBtn.setVisibility(View.GONE);
                okBtn.setVisibility(View.GONE);
                loader.setVisibility(View.VISIBLE);
                // If the text is empty, the controls come back and a toast is shown without any
                // request being sent.
                if (!et.getText().toString().equals("")) {
                    StringRequest editReq = new StringRequest(Request.Method.POST, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The caller must have set a target fragment; calling its
                                    // onResume is how it is told to reload after a successful
                                    // update.
                                    getTargetFragment().onResume();
                                    dismiss();
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the dialog stays open with its controls restored, so the
                            // user can retry or cancel.
                            error.printStackTrace();
                            et.setEnabled(true);
                            cancelBtn.setVisibility(View.VISIBLE);
                            okBtn.setVisibility(View.VISIBLE);
                            loader.setVisibility(View.GONE);
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            // The token is the MD5 of the sid placed between two copies of a
                            // constant string.
                            params.put("token", EncryptUtil.encryptMD5("UPDATE_TOKEN_SALT" + sid + "UPDATE_TOKEN_SALT"));
                            params.put("sid", sid);
                            params.put("cl", cls);
                            params.put("status", et.getText().toString());
                            params.put("app_version", getString(R.string.app_version));
                            return params;
                        }
                    };
                    // The request goes into the app-wide Volley queue under the tag "req".
                    AppController.getInstance().addToRequestQueue(editReq, "req");
                } else {
                    et.setEnabled(true);
                    cancelBtn.setVisibility(View.VISIBLE);
                    okBtn.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getResources().getString(R.string.status_empty_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }
}
