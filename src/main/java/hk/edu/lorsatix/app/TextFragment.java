/*
 * Shows a block of text passed in the fragment arguments and lets the user enlarge it through a
 * zoom button in the action bar. onCreateView sets the dialog title, text and alignment from the
 * arguments and fixes the base size oriTextSize in sp. onCreateOptionsMenu then builds the zoom
 * item, whose drop-down seek bar reads oriTextSize for its range, so it expects onCreateView to
 * have run first. Each seek bar move animates the text from the last size to the new one and
 * records it in textSize. Dismissing the dialog also finishes the host activity.
 */
package hk.edu.lorsatix.app;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.rules.RulesDetailActivity;

public class TextFragment extends DialogFragment {
    /**
     * Argument keys: EXTRA_TITLE gives the dialog title, EXTRA_TEXT the body text, and
     * EXTRA_MIDDLE a boolean that centres the text horizontally when true.
     */
    public static String EXTRA_TITLE = "hk.edu.lorsatix.title",
            EXTRA_TEXT = "hk.edu.lorsatix.text",
            EXTRA_MIDDLE = "hk.edu.lorsatix.text_middle";
    private TextView textView;
    /**
     * oriTextSize is the base size in sp; textSize is the size last set through the seek bar and
     * is the start of the next animation.
     */
    private int oriTextSize, textSize;

    /**
     * Builds a seek bar inside a drop-down PopupWindow and adds an always-shown menu item labelled
     * text that opens the popup directly below itself.
     */
    private void addDropDownSeekBar(Context context, Menu menu, String text) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        SeekBar content = new SeekBar(context);
        content.setPadding(
                getResources().getDimensionPixelSize(R.dimen.padding),
                getResources().getDimensionPixelSize(R.dimen.padding_small),
                getResources().getDimensionPixelSize(R.dimen.padding),
                getResources().getDimensionPixelSize(R.dimen.padding_small));
        content.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Progress runs from 0 to twice the base size, and half of it is added, so the text grows
        // from oriTextSize up to 2 * oriTextSize. With a base of 16, max is 32, and progress 11
        // gives 16 + 5 = 21 sp because the division is integer.
        content.setMax(oriTextSize * 2);
        content.setProgress(0);
        content.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The animator drives TextView.setTextSize(float), which takes sp, starting from
                // the previously recorded size so successive moves chain smoothly.
                final ObjectAnimator animator = ObjectAnimator
                        .ofFloat(getTextView(), "textSize", textSize, oriTextSize + progress / 2);
                animator.setDuration(100);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
                textSize = oriTextSize + progress / 2;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final PopupWindow popup = new PopupWindow(context, null, android.R.attr.actionDropDownStyle);
        popup.setFocusable(true);
        popup.setContentView(content);
        // The size has to be fixed before the popup is first shown, since the content is measured
        // only once here.
        setPopupSize(popup);

        // The background's top padding becomes a negative y offset, so the visible content sits
        // right under the button instead of under the background's margin.
        int paddingTop = getPaddingTop(popup);

        MenuItem menuItem = menu.add("");
        final FrameLayout buttonContainer = createActionButton(context, text);

        MenuItemCompat.setActionView(menuItem, buttonContainer);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

        buttonContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                popup.showAsDropDown(v, 0, -paddingTop);
            }
        });
    }

    /**
     * Wraps a TextView in a FrameLayout styled as an action button; MATCH_PARENT height lets it
     * fill the action bar so its full height is clickable.
     */
    private FrameLayout createActionButton(Context context, String text) {
        FrameLayout buttonContainer = new FrameLayout(context, null, android.R.attr.actionButtonStyle);
        buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final TextView title = new TextView(context, null, android.R.attr.actionMenuTextAppearance);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setText(text);

        buttonContainer.addView(title);
        return buttonContainer;
    }

    /**
     * Returns 0 when the popup has no background drawable.
     */
    private int getPaddingTop(PopupWindow popup) {
        Rect popupBackgroundRect = new Rect();
        Drawable background = popup.getBackground();

        if (background == null) {
            return 0;
        }

        background.getPadding(popupBackgroundRect);
        return popupBackgroundRect.top;
    }

    /**
     * Height is the content's natural height plus the background's top and bottom padding; width
     * is half of the x value from Util.getScreenSize.
     */
    @SuppressWarnings("deprecation")
    private void setPopupSize(PopupWindow popup) {
        // The mode is UNSPECIFIED, so the seek bar reports its natural height.
        final int zeroMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        popup.getContentView().measure(zeroMeasureSpec, zeroMeasureSpec);
        int height = popup.getContentView().getMeasuredHeight();

        Rect popupBackgroundRect = new Rect();
        Drawable background = popup.getBackground();
        if (background != null) {
            background.getPadding(popupBackgroundRect);
            height += popupBackgroundRect.top + popupBackgroundRect.bottom;
        }

        popup.setWidth(Util.getScreenSize(getActivity()).x / 2);
        popup.setHeight(height);
    }


    public TextView getTextView() { return textView; }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addDropDownSeekBar(getActivity(), menu, getString(R.string.menu_zoom));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // The title is set only when the fragment is shown as a dialog and the dialog exists;
            // EXTRA_TITLE wins when present.
            if (getArguments().containsKey(EXTRA_TITLE) && getShowsDialog() && getDialog() != null) {
                getDialog().setTitle(getArguments().getString(EXTRA_TITLE));
            } else if (getShowsDialog() && getDialog() != null) {
                // Without EXTRA_TITLE, the arguments must hold a string array under
                // RulesDetailActivity.EXTRA_TITLE_DATA and an in-range index under EXTRA_POS.
                getDialog().setTitle(getArguments().getStringArray(RulesDetailActivity.EXTRA_TITLE_DATA)[getArguments().getInt(RulesDetailActivity.EXTRA_POS)]);
            }
        }

        View view = inflater.inflate(R.layout.frag_text, container, false);
        textView = (TextView) view.findViewById(android.R.id.text1);

        if (getArguments() != null && getArguments().containsKey(EXTRA_TEXT)) {
            textView.setText(getArguments().getString(EXTRA_TEXT));
        }

        // Centring applies only when the flag is present and true.
        if (getArguments() != null && getArguments().containsKey(EXTRA_MIDDLE) && getArguments().getBoolean(EXTRA_MIDDLE)) {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Converts the pixel dimension to sp by dividing by scaledDensity and truncating; for
        // example, 42 px at a scaledDensity of 2.625 gives 16. setTextSize reads the value as sp,
        // so the rendered size matches the dimension.
        oriTextSize = textSize = (int) (getResources().getDimensionPixelSize(R.dimen.text_size) / metrics.scaledDensity);
        textView.setTextSize(oriTextSize);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The activity can already be gone when the dismiss arrives, hence the null check.
        if (getActivity() != null) getActivity().finish();
    }
}
