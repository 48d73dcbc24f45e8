/*
 * NFCActivity shows this dialog when it is created. Once a tag arrives, NFCActivity calls
 * loadingMode, which replaces the skip button with a progress bar. Touching outside the dialog
 * does not close it. Dismissing it, whether through the skip button or from code, also finishes
 * the host activity.
 */
package hk.edu.lorsatix.nfc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import hk.edu.lorsatix.R;

/**
 * Hint dialog for NFC reading
 */
public class NFCFragment extends DialogFragment {
  private TextView mainText;
  private ProgressBar loader;
  private Button skipBtn;

  /**
   * Uses the views bound in onCreateView, so it only works after the dialog's view has been
   * created; before that, these fields are still null.
   */
  public void loadingMode() {
    mainText.setText(R.string.nfc_handling);
    loader.setVisibility(View.VISIBLE);
    skipBtn.setVisibility(View.GONE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The Material dialog theme exists only from Lollipop onward, so older versions get the Holo
    // light dialog theme.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    } else {
      setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);
    }
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // The title is removed and outside touches are ignored, so the prompt stays until it is
    // skipped or dismissed from code.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.frag_nfc, container, false);
    mainText = (TextView) root.findViewById(android.R.id.text1);
    loader = (ProgressBar) root.findViewById(R.id.view_load);
    skipBtn = (Button) root.findViewById(android.R.id.button2);
    // The progress bar stays hidden until loadingMode shows it.
    loader.setVisibility(View.GONE);
    skipBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Skip abandons the scan by closing both the dialog and the activity.
        NFCFragment.this.dismiss();
        getActivity().finish();
      }
    });
    return root;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Any dismissal finishes the activity. The null check covers a dialog dismissed after it has
    // detached from its activity.
    if (getActivity() != null) {
      getActivity().finish();
    }
  }
}
