/*
 * A RecyclerView row holder that finds the row's optional children once, passes clicks on to
 * listeners that take a position, and restyles the row through numbered display modes. The
 * constructor collects the children, wires the row click, the long click and the secondary button,
 * and applies MODE_NORMAL. A bind is expected to call switchMode and then setBackground.
 * switchMode resets backgroundSrc, and setBackground records the new source, loads the image and,
 * once an asynchronous Palette result arrives for that same source, animates the contents panel
 * and the text colors toward the chosen swatch. Composite modes first apply a base mode through a
 * recursive call and then adjust a few views, so their own settings override the base ones.
 */
package hk.edu.lorsatix.tools;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import hk.edu.lorsatix.R;

@SuppressWarnings({"unused", "ConstantConditions"})
public class ListItemRecycler extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    // The mode values passed to switchMode; each composite mode is built on MODE_NORMAL or
    // MODE_BG, as the cases there show.
    public final static int MODE_NORMAL = 0;
    public final static int MODE_NORMAL_TIME = 1;
    public final static int MODE_BG = 2;
    public final static int MODE_BG_ONLY = 3;
    public final static int MODE_CHAT = 4;
    public final static int MODE_SEC_BTN = 5;
    public final static int MODE_BG_NORMAL_HEIGHT = 6;
    public final static int MODE_BG_TIME = 7;
    public final static int MODE_BIG_SUBTITLE = 8;
    public final static int MODE_BIG_SUBTITLE_TIME = 9;
    public final static int MODE_SIMPLEST = 10;
    private NetworkImageView background;
    private ImageView contentIcon;
    private NetworkImageView contentImage;
    private RelativeLayout contents;
    // The last palette-derived fill for the contents panel, written by changeColor; it stays 0
    // until a palette has been applied, and it is read through getContentsBackgroundColor.
    private int contentsBackgroundColor;
    // The image whose palette may still recolor this holder; switchMode, which each bind calls
    // before setBackground, clears it.
    private String backgroundSrc;
    // setSelected updates this flag together with the item view's own selected state.
    private boolean selected;
    // Row listeners of this class's own interfaces, which receive the holder's position; while a
    // listener is null the matching click is ignored.
    private OnClickListener onClickListener;
    private OnLongClickListener onLongClickListener;
    private OnClickListener onSecondaryClickListener;
    private ImageButton secondaryBtn;
    private TextView subtitleText;
    private TextView timeText;
    private TextView titleText;

    public ListItemRecycler(View view) {
        super(view);

        if (view.findViewById(android.R.id.text1) != null) {
            setTitleText((TextView) view.findViewById(android.R.id.text1));
        }
        if (view.findViewById(android.R.id.text2) != null) {
            setSubtitleText((TextView) view.findViewById(android.R.id.text2));
        }
        if (view.findViewById(R.id.view_time) != null) {
            setTimeText((TextView) view.findViewById(R.id.view_time));
        }
        if (view.findViewById(R.id.view_info) != null) {
            setContentIcon((ImageView) view.findViewById(R.id.view_info));
        }
        if (view.findViewById(R.id.view_btn) != null) {
            setSecondaryBtn((ImageButton) view.findViewById(R.id.view_btn));
        }
        if (view.findViewById(R.id.RelativeLayout) != null) {
            setContents((RelativeLayout) view.findViewById(R.id.RelativeLayout));
        }
        if (view.findViewById(R.id.view_image) != null) {
            setContentImage((NetworkImageView) view.findViewById(R.id.view_image));
            // The content image starts hidden, and no mode in switchMode changes its visibility.
            getContentImage().setVisibility(View.GONE);
        }
        if (view.findViewById(R.id.view_bg) != null) {
            setBackground((NetworkImageView) view.findViewById(R.id.view_bg));
        }

        // The holder itself listens for clicks and long clicks on the whole row and forwards both
        // with getLayoutPosition.
        view.setOnClickListener(this);
        view.setLongClickable(true);
        view.setOnLongClickListener(this);
        if (getSecondaryBtn() != null) {
            getSecondaryBtn().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when the click happens, so setOnSecondaryClickListener
                    // can be called after construction, including on each rebind.
                    if (getOnSecondaryClickListener() != null) {
                        getOnSecondaryClickListener().onClick(v, getLayoutPosition());
                    }
                }
            });
        }
        // Applying MODE_NORMAL here gives every new holder the same base text colors, sizes and
        // visibilities before its first bind. It also gives the panel a ColorDrawable, which the
        // later casts to ColorDrawable rely on.
        switchMode(MODE_NORMAL);
    }

    // Darkens the swatch color and animates the contents panel to it over 200 ms, while the title
    // and subtitle animate to the swatch's body text color. Example: a swatch with HSV value 0.9
    // becomes 0.72 after the multiply by 0.8, with hue and saturation unchanged.
    private void changeColor(Palette.Swatch swatch) {
        if (getContents() != null) {
            float[] hsv = new float[3];

            Color.colorToHSV(swatch.getRgb(), hsv);
            hsv[2] *= 0.8f;

            contentsBackgroundColor = Color.HSVToColor(hsv);

            // ObjectAnimator drives the panel's setBackgroundColor through the "backgroundColor"
            // property. The animation starts from the panel's current ColorDrawable color, or from
            // transparent when the panel has no background.
            ObjectAnimator bgColorAnim = ObjectAnimator.ofObject(getContents(), "backgroundColor", new ArgbEvaluator(),
                    getContents().getBackground() != null ? ((ColorDrawable) getContents().getBackground()).getColor() : Color.TRANSPARENT,
                    Color.HSVToColor(hsv));

            bgColorAnim.setDuration(200);
            bgColorAnim.start();
        }
        if (getTitleText() != null) {
            ObjectAnimator textTitleColorAnim = ObjectAnimator.ofObject(getTitleText(), "textColor", new ArgbEvaluator(),
                    getTitleText().getCurrentTextColor(), swatch.getBodyTextColor());

            textTitleColorAnim.setDuration(200);
            textTitleColorAnim.start();
        }
        if (getSubtitleText() != null) {
            ObjectAnimator textSubtitleColorAnim = ObjectAnimator.ofObject(getSubtitleText(), "textColor", new ArgbEvaluator(),
                    getSubtitleText().getCurrentTextColor(), swatch.getBodyTextColor());

            textSubtitleColorAnim.setDuration(200);
            textSubtitleColorAnim.start();
        }
    }

    // The resource string is appended after a newline only when it is not empty. The result then
    // always has text, so the subtitle always ends visible. Example: "A" plus "B" gives "A\nB".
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

    // The string must not be null because equals is called on it; an empty string leaves the
    // subtitle as it was.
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

    public ImageView getContentIcon() {
        return contentIcon;
    }

    public NetworkImageView getContentImage() {
        return contentImage;
    }

    public RelativeLayout getContents() {
        return contents;
    }

    // Returns the palette fill only when the panel has a background whose color is not the
    // #aaffffff that MODE_BG applies, and otherwise returns the dbs_blue resource color. In
    // MODE_NORMAL the panel is transparent, which differs from #aaffffff, so the stored field is
    // returned, and that is 0 if no palette has been applied.
    public int getContentsBackgroundColor() {
        return getContents() != null && getContents().getBackground() != null && ((ColorDrawable) getContents().getBackground()).getColor() != Color.parseColor("#aaffffff") ?
                contentsBackgroundColor :
                ContextCompat.getColor(itemView.getContext(), R.color.dbs_blue);
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public OnLongClickListener getOnLongClickListener() {
        return onLongClickListener;
    }

    public OnClickListener getOnSecondaryClickListener() {
        return onSecondaryClickListener;
    }

    public ImageButton getSecondaryBtn() {
        return secondaryBtn;
    }

    public TextView getSubtitleText() {
        return subtitleText;
    }

    public TextView getTimeText() {
        return timeText;
    }

    public TextView getTitleText() {
        return titleText;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public void onClick(View v) {
        if (getOnClickListener() != null) {
            // The position comes from getLayoutPosition and can be RecyclerView.NO_POSITION while
            // the holder is not laid out.
            getOnClickListener().onClick(v, getLayoutPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (getOnLongClickListener() != null) {
            getOnLongClickListener().onLongClick(v, getLayoutPosition());
        }
        return getOnLongClickListener() != null;
    }

    // Does nothing when the layout has no background view. Otherwise it makes two requests through
    // the same ImageLoader: one here to get the bitmap for Palette, and setImageUrl below to
    // display the image.
    public void setBackground(ImageLoader imageLoader, final String src) {
        if (getBackground() != null) {
            // Recording src before the request lets the palette callback tell whether the holder
            // still shows this image.
            backgroundSrc = src;
            // Palette Generate
            imageLoader.get(src, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }

                @Override
                public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                    // Volley can call this first without a bitmap while the image is still
                    // loading, so only a real bitmap starts palette generation.
                    if (container.getBitmap() != null) {
                        Palette
                                .from(container.getBitmap())
                                .generate(new Palette.PaletteAsyncListener() {
                                    @Override
                                    public void onGenerated(Palette palette) {
                                        // A holder rebound to another row keeps its own colors.
                                        if (!src.equals(backgroundSrc)) return;
                                        // Swatches are tried in this order: dark vibrant, then
                                        // vibrant, then muted. If all three are missing, the
                                        // colors stay as they are.
                                        if (palette.getDarkVibrantSwatch() != null) {
                                            changeColor(palette.getDarkVibrantSwatch());
                                        }
                                        else if (palette.getVibrantSwatch() != null) {
                                            changeColor(palette.getVibrantSwatch());
                                        }
                                        else if (palette.getMutedSwatch() != null) {
                                            changeColor(palette.getMutedSwatch());
                                        }
                                    }
                                });
                    }
                }
            });

            // Bg load
            getBackground().setImageUrl(src, imageLoader);
        }
    }

    public void setBackground(NetworkImageView background) {
        this.background = background;
    }

    public void setContentIcon(@DrawableRes int resId) {
        if (getContentIcon() != null) {
            getContentIcon().setImageResource(resId);
        }
    }

    public void setContentIcon(ImageView contentIcon) {
        this.contentIcon = contentIcon;
    }

    public void setContentImage(NetworkImageView contentImage) {
        this.contentImage = contentImage;
    }

    public void setContents(RelativeLayout contents) {
        this.contents = contents;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public void setOnSecondaryClickListener(OnClickListener onSecondaryClickListener) {
        this.onSecondaryClickListener = onSecondaryClickListener;
    }

    public void setSecondaryBtn(@DrawableRes int resId) {
        if (getSecondaryBtn() != null) {
            getSecondaryBtn().setImageResource(resId);
        }
    }

    public void setSecondaryBtn(ImageButton secondaryBtn) {
        this.secondaryBtn = secondaryBtn;
    }

    // The item view's selected state is set as well, so selector drawables on the row match the
    // flag.
    public void setSelected(boolean selected) {
        this.selected = selected;
        itemView.setSelected(selected);
    }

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

    public void setSubtitleTextMaxLines(int maxLines) {
        if (getSubtitleText() != null) {
            getSubtitleText().setMaxLines(maxLines);
        }
    }

    public void setTimeText(TextView timeText) {
        this.timeText = timeText;
    }

    public void setTimeText(String text) {
        if (getTimeText() != null) {
            getTimeText().setText(text);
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

    public void switchMode(int mode) {
        // Clearing backgroundSrc first means that a palette still being generated for the holder's
        // previous image is dropped in onGenerated. The recursive calls from composite modes clear
        // it again, which changes nothing.
        backgroundSrc = null;
        switch (mode) {
            case MODE_BG:
                // Text color
                if (getTitleText() != null) {
                    // The title turns black only when it currently shows black or the secondary
                    // text color, so any other color, such as one animated in by changeColor,
                    // stays.
                    if (getTitleText().getTextColors().getDefaultColor() == Color.parseColor("#000000") ||
                            getTitleText().getTextColors().getDefaultColor() == ContextCompat.getColor(itemView.getContext(), android.R.color.secondary_text_light)) {
                        getTitleText().setTextColor(Color.parseColor("#000000"));
                    }
                    getTitleText().setTextSize(16);
                }
                if (getSubtitleText() != null) {
                    // Under the same rule, the subtitle is reset to the secondary text color only
                    // when it shows black or that color already.
                    if (getSubtitleText().getTextColors().getDefaultColor() == Color.parseColor("#000000") ||
                            getSubtitleText().getTextColors().getDefaultColor() == ContextCompat.getColor(itemView.getContext(), android.R.color.secondary_text_light)) {
                        getSubtitleText().setTextColor(ContextCompat.getColor(itemView.getContext(), android.R.color.secondary_text_light));
                    }
                    getSubtitleText().setTextSize(14);
                }
                setTitleTextMaxLines(1);

                // Others
                if (getTimeText() != null) {
                    getTimeText().setVisibility(View.GONE);
                }
                if (getBackground() != null) {
                    getBackground().setVisibility(View.VISIBLE);
                    getBackground().setDefaultImageResId(R.drawable.bg_placeholder);
                }
                // The #aaffffff fill goes only onto a panel with no background or a transparent
                // one, so a palette color already on the panel stays until the next palette
                // arrives.
                if (getContents() != null && (getContents().getBackground() == null || ((ColorDrawable) getContents().getBackground()).getColor() == Color.TRANSPARENT)) {
                    getContents().setBackgroundColor(Color.parseColor("#aaffffff"));
                }
                if (getSecondaryBtn() != null) {
                    getSecondaryBtn().setVisibility(View.GONE);
                }
                break;
            case MODE_BG_ONLY:
                // Starts from MODE_BG and then hides the whole contents panel, leaving only the
                // background image. MODE_NORMAL does not make the panel visible again.
                switchMode(MODE_BG);

                if (getContents() != null) {
                    getContents().setVisibility(View.GONE);
                }
                break;
            case MODE_BG_NORMAL_HEIGHT:
                switchMode(MODE_BG);
                if (getBackground() != null) {
                    // The cast requires the background's parent to be a RelativeLayout. The height
                    // is the min-height dimension plus the padding dimension in pixels, so 72 px
                    // plus 16 px gives 88 px. No other mode resets this height.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getBackground().getLayoutParams();
                    params.height = itemView.getResources().getDimensionPixelOffset(R.dimen.list_item_min_height) +
                            itemView.getResources().getDimensionPixelOffset(R.dimen.padding);
                    getBackground().setLayoutParams(params);
                }
                break;
            case MODE_BG_TIME:
                switchMode(MODE_BG);

                if (getTimeText() != null) {
                    getTimeText().setVisibility(View.VISIBLE);
                }
                break;
            case MODE_BIG_SUBTITLE_TIME:
                // The chain runs MODE_BIG_SUBTITLE_TIME, then MODE_BIG_SUBTITLE, then MODE_NORMAL,
                // and the time is shown afterwards.
                switchMode(MODE_BIG_SUBTITLE);

                if (getTimeText() != null) {
                    getTimeText().setVisibility(View.VISIBLE);
                }
                break;
            case MODE_BIG_SUBTITLE:
                // Keeps the normal layout but gives the subtitle the title's black 16 sp style;
                // setTextSize with one argument uses sp.
                switchMode(MODE_NORMAL);
                if (getSubtitleText() != null) {
                    getSubtitleText().setTextColor(Color.parseColor("#000000"));
                    getSubtitleText().setTextSize(16);
                }
                break;
            case MODE_CHAT:
                // Builds on MODE_NORMAL_TIME, so the time is visible, and then swaps the styles:
                // the title becomes small and secondary-colored, and the subtitle black at 16 sp.
                switchMode(MODE_NORMAL_TIME);

                if (getTitleText() != null) {
                    getTitleText().setTextColor(ContextCompat.getColor(itemView.getContext(), android.R.color.secondary_text_light));
                    getTitleText().setTextSize(14);
                }
                if (getSubtitleText() != null) {
                    getSubtitleText().setTextColor(Color.parseColor("#000000"));
                    getSubtitleText().setTextSize(16);
                }

                break;
            case MODE_SEC_BTN:
                switchMode(MODE_NORMAL);

                // The secondary button shows only in this mode, because MODE_NORMAL and MODE_BG
                // both hide it.
                if (getSecondaryBtn() != null) {
                    getSecondaryBtn().setVisibility(View.VISIBLE);
                }
                break;
            case MODE_SIMPLEST:
                switchMode(MODE_NORMAL);

                if (getContents() != null) {
                    // Sets the one-line minimum height and centers the title vertically;
                    // MODE_NORMAL removes neither of these. The subtitle is hidden, but a later
                    // setSubtitleText with text shows it again.
                    getContents().setMinimumHeight(itemView.getResources().getDimensionPixelOffset(R.dimen.list_item_one_line_min_height));
                }
                if (getTitleText() != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getTitleText().getLayoutParams();
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    getTitleText().setLayoutParams(params);
                }
                if (getSubtitleText() != null) {
                    getSubtitleText().setVisibility(View.GONE);
                }
                break;
            case MODE_NORMAL_TIME:
                switchMode(MODE_NORMAL);

                if (getTimeText() != null) {
                    getTimeText().setVisibility(View.VISIBLE);
                }
                break;
            case MODE_NORMAL:
                // Text color
                if (getTitleText() != null) {
                    // The base style: a black 16 sp title and a 14 sp subtitle in the secondary
                    // color, with the time, background image and secondary button hidden.
                    getTitleText().setTextColor(Color.parseColor("#000000"));
                    getTitleText().setTextSize(16);
                }
                if (getSubtitleText() != null) {
                    getSubtitleText().setTextColor(ContextCompat.getColor(itemView.getContext(), android.R.color.secondary_text_light));
                    getSubtitleText().setTextSize(14);
                }
                setTitleTextMaxLines(1);

                // Others
                if (getTimeText() != null) {
                    getTimeText().setVisibility(View.GONE);
                }
                if (getBackground() != null) {
                    getBackground().setVisibility(View.GONE);
                }
                if (getContents() != null) {
                    // setBackgroundColor leaves a ColorDrawable on the panel, which the casts in
                    // MODE_BG and getContentsBackgroundColor expect.
                    getContents().setBackgroundColor(Color.TRANSPARENT);
                }
                if (getSecondaryBtn() != null) {
                    getSecondaryBtn().setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    // Receives the clicked view and the holder's layout position at the moment of the click.
    public interface OnClickListener {
        void onClick(View v, int position);
    }

    // The row's long press is consumed whenever one of these listeners is set.
    public interface OnLongClickListener {
        void onLongClick(View v, int position);
    }

}
