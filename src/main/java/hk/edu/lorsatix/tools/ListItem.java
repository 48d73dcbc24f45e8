/*
 * Binds a row view to a ListItem holder that is stored as the view's tag, so list code can fetch
 * the holder later and fill the row without looking up its children again. createCard looks up
 * each optional child by id, keeps the ones the layout has, and sets their starting state.
 * switchMode then reads the tag back to show or hide the background image and to fill the contents
 * panel. The text and image setters skip any child the layout lacks, and the subtitle setters hide
 * the subtitle whenever its text ends up empty. createCard must run on a view before switchMode is
 * called or the holder is read from its tag.
 */
package hk.edu.lorsatix.tools;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import hk.edu.lorsatix.R;

public class ListItem {

    public final static int MODE_NORMAL = 0;
    public final static int MODE_BG = 1;
    /**
     * switchMode has no case for this value, so it falls to default and leaves the row as it is.
     */
    public final static int MODE_SIMPLEST = 3;
    private NetworkImageView background;
    private ImageView contentImage;
    private RelativeLayout contents;
    private TextView subtitleText;
    private TextView titleText;

    /**
     * Each lookup is optional: a child missing from the layout leaves its field null, and the
     * setters check for that before touching it.
     */
    public static View createCard(View view) {
        ListItem item = new ListItem();
        view.setTag(item);

        if (view.findViewById(android.R.id.text1) != null) {
            item.setTitleText((TextView) view.findViewById(android.R.id.text1));
        }
        if (view.findViewById(android.R.id.text2) != null) {
            item.setSubtitleText((TextView) view.findViewById(android.R.id.text2));
            // Clearing the subtitle straight after binding it runs the empty-text rule of
            // setSubtitleText, so the subtitle starts hidden.
            item.setSubtitleText("");
        }
        if (view.findViewById(R.id.view_info) != null) {
            item.setContentImage((ImageView) view.findViewById(R.id.view_info));
        }
        if (view.findViewById(R.id.RelativeLayout) != null) {
            item.setContents((RelativeLayout) view.findViewById(R.id.RelativeLayout));
        }
        if (view.findViewById(R.id.view_bg) != null) {
            item.setBackground((NetworkImageView) view.findViewById(R.id.view_bg));
            // The background image starts gone, and only MODE_BG in switchMode makes it visible.
            item.getBackground().setVisibility(View.GONE);
        }
        return view;
    }

    public static View createCard(View view, int mode) {
        // createCard stores the tag that switchMode reads, so it has to run first.
        createCard(view);
        return switchMode(view, mode);
    }

    public static View switchMode(View view, int mode) {
        // The tag must be the ListItem that createCard stored; a view without one fails here.
        ListItem item = (ListItem) view.getTag();
        switch (mode) {
            case MODE_BG:
                if (item.getBackground() != null) item.getBackground().setVisibility(View.VISIBLE);
                // The panel gets the fixed #aaffffff fill over the visible background image, and
                // MODE_NORMAL sets it back to transparent.
                if (item.getContents() != null) item.getContents().setBackgroundColor(Color.parseColor("#aaffffff"));
                item.setTitleTextMaxLines(1);
                break;
            case MODE_NORMAL:
                if (item.getBackground() != null) item.getBackground().setVisibility(View.GONE);
                if (item.getContents() != null) item.getContents().setBackgroundColor(Color.TRANSPARENT);
                item.setTitleTextMaxLines(1);
                break;
            // MODE_SIMPLEST and any unknown value end up here and change nothing.
            default:
                break;
        }
        return view;
    }

    /**
     * Joins the current subtitle and the resource string with a newline, and ignores an empty
     * resource string. Example: "A" plus "B" gives "A\nB", while an empty subtitle plus "B" gives
     * "\nB". The added part is never empty, so the joined text is never empty and the subtitle
     * always ends visible.
     */
    public void addSubtitleText(Context context, @StringRes int resId) {
        if (!context.getString(resId).equals("")) {
            if (getSubtitleText() != null) {
                getSubtitleText().setText(getSubtitleText().getText() + "\n" + context.getString(resId));
                if (getSubtitleText().getText() == null || getSubtitleText().getText().equals("")) {
                    getSubtitleText().setVisibility(View.GONE);
                }
                else {
                    getSubtitleText().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Works like the resource overload but takes a plain string, which must not be null because
     * equals is called on it.
     */
    public void addSubtitleText(String text) {
        if (!text.equals("")) {
            if (getSubtitleText() != null) {
                getSubtitleText().setText(getSubtitleText().getText() + "\n" + text);
                if (getSubtitleText().getText() == null || getSubtitleText().getText().equals("")) {
                    getSubtitleText().setVisibility(View.GONE);
                }
                else {
                    getSubtitleText().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public NetworkImageView getBackground() {
        return background;
    }

    public ImageView getContentImage() {
        return contentImage;
    }

    public RelativeLayout getContents() {
        return contents;
    }

    public TextView getSubtitleText() {
        return subtitleText;
    }

    public TextView getTitleText() {
        return titleText;
    }

    public void setBackground(NetworkImageView background) {
        this.background = background;
    }

    /**
     * Sets the drawable only when the layout had an icon view.
     */
    public void setContentImage(@DrawableRes int resId) {
        if (getContentImage() != null) {
            getContentImage().setImageResource(resId);
        }
    }

    public void setContentImage(ImageView contentImage) {
        this.contentImage = contentImage;
    }

    public void setContents(RelativeLayout contents) {
        this.contents = contents;
    }

    /**
     * The empty check reads the text back from the view after setText, so an empty resource string
     * hides the subtitle and any other string shows it.
     */
    public void setSubtitleText(@StringRes int resId) {
        if (getSubtitleText() != null) {
            getSubtitleText().setText(resId);
            if (getSubtitleText().getText() == null || getSubtitleText().getText().equals("")) {
                getSubtitleText().setVisibility(View.GONE);
            }
            else {
                getSubtitleText().setVisibility(View.VISIBLE);
            }
        }
    }

    public void setSubtitleText(TextView subtitleText) {
        this.subtitleText = subtitleText;
    }

    public void setSubtitleText(String text) {
        if (getSubtitleText() != null) {
            getSubtitleText().setText(text);
            if (getSubtitleText().getText() == null || getSubtitleText().getText().equals("")) {
                getSubtitleText().setVisibility(View.GONE);
            }
            else {
                getSubtitleText().setVisibility(View.VISIBLE);
            }
        }
    }

    public void setTitleText(TextView titleText) {
        this.titleText = titleText;
    }

    public void setTitleText(String text) {
        if (getTitleText() != null) {
            getTitleText().setText(text);
        }
    }

    public void setTitleTextMaxLines(int maxLines) {
        if (getTitleText() != null) {
            getTitleText().setMaxLines(maxLines);
        }
    }

}
