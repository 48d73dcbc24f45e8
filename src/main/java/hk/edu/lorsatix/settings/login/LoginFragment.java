/*
 * A login dialog that either signs in with an id and password or, in acknowledgement-only mode,
 * just records that the user agreed. In login mode a click locks the controls, shows the progress
 * bar and hands the credentials to LoginHandler. On success doneLoginIn stores the encrypted
 * password and closes the dialog; on failure the controls are restored and a toast is shown. Every
 * path that closes the dialog also finishes the hosting activity. In normal mode onResume closes
 * the dialog at once if an "eclass.stucard" entry is already stored. Behaviour depends on the
 * three boolean arguments set by LoginActivity.
 */
package hk.edu.lorsatix.settings.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.appwidget.TimetableProvider;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.EncryptUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;

public class LoginFragment extends DialogFragment {

    /**
     * Bound in onCreateView, then read by the click handlers and by doneLoginIn.
     */
    private EditText id;
    private EditText pw;
    private Button loginBtn;
    private Button skipBtn;
    private ProgressBar loader;

    /**
     * Runs only from LoginHandler's done callback, after the handler has already saved the profile
     * fields.
     */
    private void doneLoginIn(){
        SettingsUtil.refreshWidget(getActivity(), TimetableProvider.class, AppController.getInstance());
        SharedPreferences.Editor editor = SettingsUtil.getSharedPreference(getActivity()).edit();
        // The typed password is stored AES-encrypted and trimmed, not in plain form.
        editor.putString("eclass.pw", EncryptUtil.encryptAES256(pw.getText().toString()).trim());
        // Stores how many characters rightPadding added: the padded length minus the typed length.
        // This count is kept next to the encrypted value.
        editor.putInt("eclass.pw.pad", EncryptUtil.rightPadding(pw.getText().toString()).length() - pw.getText().toString().length());
        editor.putBoolean("agreed", true);
        editor.apply();
        loader.setVisibility(View.GONE);
        dismiss();
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Uses the Material light dialog theme on Lollipop and newer and the Holo light dialog
        // theme before it, both without a title.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);
        }
        else{
            this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        Dialog dialog = super.onCreateDialog(savedState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Stops an outside tap from closing the dialog, which would finish the activity through
        // onDismiss.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_login, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.view_toolbar);
        id = (EditText) view.findViewById(R.id.view_id);
        pw = (EditText) view.findViewById(R.id.view_pass);
        loginBtn = (Button) view.findViewById(android.R.id.button1);
        skipBtn = (Button) view.findViewById(android.R.id.button2);
        loader = (ProgressBar) view.findViewById(R.id.view_load);
        // In acknowledgement mode the title changes, and the id and password fields are hidden
        // further down.
        if (getArguments().getBoolean(LoginActivity.EXTRA_SHOW_ACK, false)){
            toolbar.setTitle(R.string.login_ack_title);
        }
        else{
            toolbar.setTitle(R.string.login_eclass);
        }
        // Only the label differs; both labels lead to the same click handler, which closes the
        // dialog and finishes the activity.
        if (getArguments().getBoolean(LoginActivity.EXTRA_IS_SKIP, true)){
            skipBtn.setText(R.string.skip_btn);
        }
        else{
            skipBtn.setText(android.R.string.cancel);
        }
        SharedPreferences sp = SettingsUtil.getSharedPreference(getActivity());
        // Prefills the id only when the caller asks for the password again and an id is already
        // stored.
        if(sp.contains("eclass.sid") && getArguments().getBoolean(LoginActivity.EXTRA_WANT_PW)){
            id.setText(sp.getString("eclass.sid", ""));
        }
        CheckBox box = (CheckBox) view.findViewById(R.id.view_checkBox);
        // The agreement text is parsed as HTML so it can contain links, and LinkMovementMethod
        // makes those links tappable.
        box.setText(Html.fromHtml(getString(R.string.login_ack)));
        box.setMovementMethod(LinkMovementMethod.getInstance());
        // The login button is enabled only while the agreement box is checked.
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loginBtn.setEnabled(isChecked);
            }
        });
        // Restores an agreement the user gave earlier.
        box.setChecked(sp.getBoolean("agreed", false));
        if (getArguments().getBoolean(LoginActivity.EXTRA_SHOW_ACK, false)) {
            id.setVisibility(View.GONE);
            pw.setVisibility(View.GONE);
        }
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acknowledgement mode only records the agreement and closes, with no network
                // request.
                if (getArguments().getBoolean(LoginActivity.EXTRA_SHOW_ACK, false)) {
                    SharedPreferences.Editor editor = SettingsUtil.getSharedPreference(getActivity()).edit();
                    editor.putBoolean("agreed", true);
                    editor.apply();
                    dismiss();
                    getActivity().finish();
                }
                else{
                    // Locks the inputs and hides both buttons so a second request cannot start
                    // while this one is pending.
                    id.setEnabled(false);
                    pw.setEnabled(false);
                    loginBtn.setVisibility(View.GONE);
                    skipBtn.setVisibility(View.GONE);
                    loader.setVisibility(View.VISIBLE);
                    String uid = id.getText().toString();
                    // With isNfc and skipCheck both false, LoginHandler checks the password
                    // against the digests in the server response.
                    new LoginHandler(getActivity(), uid, pw.getText().toString(), false, false, new Handler.DoneListener<String>(){
                        @Override
                        public void doneHandling(String s) {
                            doneLoginIn();
                        }
                    }, new Handler.FailListener(){
                        @Override
                        public void failHandling() {
                            // Undoes the locking done before the request so the user can try
                            // again.
                            id.setEnabled(true);
                            pw.setEnabled(true);
                            loginBtn.setVisibility(View.VISIBLE);
                            skipBtn.setVisibility(View.VISIBLE);
                            loader.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), R.string.login_wrong, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface ifc){
        super.onDismiss(ifc);
        // getActivity can return null if the dismissal happens after the fragment has detached.
        if (getActivity() != null){
            getActivity().finish();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        SharedPreferences sp = SettingsUtil.getSharedPreference(getActivity());
        // In plain login mode, meaning neither re-asking for the password nor acknowledgement
        // only, the dialog closes at once if a student-card entry is already stored.
        if (sp.contains("eclass.stucard") && !getArguments().getBoolean(LoginActivity.EXTRA_WANT_PW) && !getArguments().getBoolean(LoginActivity.EXTRA_SHOW_ACK, false)){
            dismiss();
            getActivity().finish();
        }
    }

}
