/*
 * Shows a no-title dialog where the user types a topic name of 1 to 50 characters and picks a
 * category, then posts it through ForumUtil.InputAsync with the session id read from shared
 * preferences. While the post runs, the inputs are locked and a progress bar replaces the buttons.
 * onTaskCompleted then either saves the returned topic through ForumUtil.addToSP and closes, or
 * restores the form with an error snackbar. Closing the dialog in any way also finishes the
 * hosting activity.
 */
package hk.edu.lorsatix.forum.topic.input;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ForumUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.forum.cate.ForumCate;
import hk.edu.lorsatix.forum.cate.ForumCateFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumTopicInputFragment
	extends DialogFragment
	implements ForumUtil.OnTaskCompleted {
	private EditText et;
	private TextView textLength;
	private Spinner spinner;
	private Button cancelBtn, okBtn;
	private ProgressBar loader;
	
	private int textLengthColor;
	
	private View rootView;
	
	/**
	 * sid is read once in onCreateView; cateId is set when OK is pressed and read again in
	 * onTaskCompleted to build the saved entry.
	 */
	private String sid, cateId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Picks the platform light dialog theme that exists on the running API level: Material
		// from Lollipop on, Holo before it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);
		} else {
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		}
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A stray tap outside cannot close the form and lose the typed name; Back still cancels
		// it, which goes through onDismiss.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_forum_topic_input, container, false);
		
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.view_toolbar);
		toolbar.setTitle(R.string.forum_topic_input_new_topic);
		
		SharedPreferences sp = SettingsUtil.getSharedPreference(getActivity());
		sid = sp.getString("eclass.sid", "");
		
		et = (EditText) rootView.findViewById(R.id.view_et);
		spinner = (Spinner) rootView.findViewById(R.id.view_spinner);
		cancelBtn = (Button) rootView.findViewById(R.id.cancel_btn);
		okBtn = (Button) rootView.findViewById(R.id.ok_btn);
		// OK stays disabled until the text watcher sees a length from 1 to 50.
		okBtn.setEnabled(false);
		loader = (ProgressBar) rootView.findViewById(R.id.view_load);
		
		textLength = (TextView) rootView.findViewById(R.id.length_count_tv);
		// Keeps the layout's own counter color so the counter can be animated back to it after a
		// warning.
		textLengthColor = textLength.getCurrentTextColor();
		
		et.setPadding(et.getPaddingLeft(), et.getPaddingTop(),
				(int) getResources().getDimension(R.dimen.padding_mlarge), et.getPaddingBottom());
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int afterLength = s.length();
				
				// The counter shows the characters left: 20 typed gives "30", and 53 typed gives
				// "-3".
				textLength.setText(String.valueOf(50 - afterLength));
				// Both an empty field and one over 50 characters disable OK and turn the counter
				// to the alert color.
				if ((afterLength > 50) || (afterLength <= 0)) {
					okBtn.setEnabled(false);
					
					// Because of this check, the 200 ms fade starts only when the counter is not
					// already in the target color, not on every keystroke that stays in the same
					// range.
					if (textLength.getCurrentTextColor() != Color.parseColor("#fff44336")) {
						ObjectAnimator anim = ObjectAnimator.ofObject(textLength, "textColor",
								new ArgbEvaluator(),
								textLengthColor, Color.parseColor("#fff44336"));
						anim.setDuration(200);
						anim.start();
					}
				} else {
					okBtn.setEnabled(true);
					
					if (textLength.getCurrentTextColor() != textLengthColor) {
						ObjectAnimator anim = ObjectAnimator.ofObject(textLength, "textColor",
								new ArgbEvaluator(),
								Color.parseColor("#fff44336"), textLengthColor);
						anim.setDuration(200);
						anim.start();
					}
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		ArrayList<String> spinnerArrayList = new ArrayList<>();
		// Names are added in list order, so spinner position i stands for cates.get(i).
		ArrayList<ForumCate> cates = getArguments().getParcelableArrayList(ForumCateFragment.EXTRA_CATE_ARRAY);
		for (int i = 0; i < cates.size(); i++) {
			spinnerArrayList.add(cates.get(i).getName());
		}
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, spinnerArrayList);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
		// The incoming id is taken as one-based and in list order: id "3" selects position 2. It
		// must parse as an integer, or Integer.valueOf throws.
		spinner.setSelection(Integer.valueOf(getArguments().getString(
				ForumCateFragment.EXTRA_CATE_ID)) - 1);
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Locks the form and swaps the buttons for the progress bar before the post
				// starts, so the topic cannot be sent a second time while waiting.
				et.setEnabled(false);
				spinner.setEnabled(false);
				cancelBtn.setVisibility(View.GONE);
				okBtn.setVisibility(View.GONE);
				loader.setVisibility(View.VISIBLE);
				
				if (!et.getText().toString().equals("")) {
					// An ArrayAdapter's item id equals its position, so adding one turns position
					// 2 back into id "3", the reverse of the selection above.
					cateId = String.valueOf(spinner.getSelectedItemId() + 1);
					ForumUtil.InputAsync forumTopicInputAsync =
							new ForumUtil.InputAsync(getActivity(),
									ForumTopicInputFragment.this,
									false);
					forumTopicInputAsync.execute(sid, cateId, null, null, null, false,
							et.getText().toString(),
							ForumUtil.TOPIC_INPUT);
				} else {
					// Undoes every step of the lock above, on the same views, before showing the
					// error.
					et.setEnabled(true);
					spinner.setEnabled(true);
					cancelBtn.setVisibility(View.VISIBLE);
					okBtn.setVisibility(View.VISIBLE);
					loader.setVisibility(View.GONE);
					
					Snackbar.make(getView(), getResources().getString(
							R.string.forum_topic_input_error_toast),
							Snackbar.LENGTH_LONG).show();
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the dialog and its hosting activity together, leaving no empty screen
				// behind.
				dismiss();
				getActivity().finish();
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// The activity may already be detached when the dialog is dismissed during teardown.
		if (getActivity() != null) {
			getActivity().finish();
		}
	}
	
	@Override
	public void onTaskCompleted(String result) {
		if (getActivity() == null) // the form was closed before the answer
			return;
		try {
			// Expects an object whose "data" array holds the new topic at index 0, with name,
			// creator and creation-time fields, plus a top-level "category" string. Any missing
			// key throws into the catch below.
			JSONObject object = new JSONObject(result);
			JSONArray array = object.getJSONArray("data");
			
			String topicId = array.getJSONObject(0).getString("id");
			
			ForumUtil.addToSP(getActivity(),
					array.getJSONObject(0).getString("name"),
					array.getJSONObject(0).getString("creatorSid"),
					array.getJSONObject(0).getString("creatorName"),
					array.getJSONObject(0).getString("creatorClass"),
					array.getJSONObject(0).getString("createTime"),
					object.getString("category"),
					topicId,
					String.valueOf(cateId),
					"c" + cateId + "t" + topicId);
			Snackbar.make(rootView, "Topic added", Snackbar.LENGTH_LONG).show();
			
			loader.setVisibility(View.GONE);
			
			dismiss();
			getActivity().finish();
		} catch (JSONException e) { // not the new topic (e.g. "" when the post failed): the form comes back
			e.printStackTrace();
			et.setEnabled(true);
			spinner.setEnabled(true);
			cancelBtn.setVisibility(View.VISIBLE);
			okBtn.setVisibility(View.VISIBLE);
			loader.setVisibility(View.GONE);
			Snackbar.make(rootView, getResources().getString(R.string.forum_topic_input_error_toast), Snackbar.LENGTH_LONG).show();
		}
	}
}
