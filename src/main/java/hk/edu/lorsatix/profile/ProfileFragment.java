/*
 * Shows the signed-in user's profile from shared preferences: photo, English and Chinese names,
 * class, status text, and the student ID with a barcode. The action bar background starts fully
 * transparent and becomes opaque as the page scrolls past the header. When "eclass.teacher" is
 * set, the photo, class, status editing and barcode are dropped, and the raw ID is shown. onResume
 * opens LoginActivity once if "agreed" is false, finishes the activity if it is still false on a
 * later resume, and reloads the status on every resume. The logout menu item asks for confirmation
 * first.
 */
package hk.edu.lorsatix.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.appwidget.TimetableProvider;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.dbsandroidlibrary.widget.CircleNetworkImageView;
import hk.edu.lorsatix.settings.login.LoginActivity;
import hk.edu.lorsatix.status.StatusEditFragment;
import hk.edu.lorsatix.status.StatusJSONHandler;
import hk.edu.lorsatix.widget.ScrollView;

public class ProfileFragment extends Fragment {
  private TextView statusTv;
  private Drawable mActionBarDrawable;
  /**
   * Makes sure the agreement screen opens only once. On the next resume, an agreement that is
   * still missing closes the activity instead of reopening the screen in a loop.
   */
  private boolean showedLogin = false;

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_profile, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    getActivity().setTitle(R.string.app_profile);
    // The bar's background is this fragment's own ColorDrawable, kept in a field so the scroll
    // listener can change its alpha later.
    mActionBarDrawable = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.dbs_blue));
    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(mActionBarDrawable);
    final View root = inflater.inflate(R.layout.frag_profile, container, false);
    ScrollView scroll = (ScrollView) root.findViewById(R.id.view_scroll);

    scroll.setOnScrollChangedListener(new ScrollView.OnScrollChangedListener() {
      @Override
      public void onScrollChanged(ScrollView scrollView, int l, int t, int oldL, int oldT) {
        // The fade distance is the header image's height on phones and portrait tablets, and a
        // fixed dimension on landscape tablets.
        Point p = Util.getScreenSize(getActivity());
        int maxScroll = 0;
        if (!Util.getTablet(getActivity()) || p.x <= p.y) {
          maxScroll = root.findViewById(R.id.image1).getHeight();
        } else {
          maxScroll = getResources().getDimensionPixelSize(R.dimen.big_image_web_top_margin);
        }
        // The scroll offset t is clamped to 0..maxScroll and scaled to 0..255. For example, with
        // maxScroll 400 and t 100, alpha is 100/400*255 = 63.75, cast to 63; any t of 400 or more
        // gives 255.
        l = Math.min(Math.max(t, 0), maxScroll);
        int alpha = (int) (((float) l) / maxScroll * 255);
        mActionBarDrawable.setAlpha(alpha);
      }
    });
    // Before Jelly Bean MR1, this callback sets the drawable as the bar's background again each
    // time it invalidates, so alpha changes reach the action bar.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      mActionBarDrawable.setCallback(new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
          ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(who);
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
        }
      });
    }
    // Starts transparent, matching a scroll position of zero before any scroll event arrives.
    mActionBarDrawable.setAlpha(0);
    ImageView photoImg = (ImageView) root.findViewById(R.id.image1);
    // The header image comes from the argument set by ProfileActivity, with the same fallback
    // drawable.
    photoImg.setImageResource(getArguments().getInt(ProfileActivity.EXTRA_BG_RES, R.drawable.bg_school_1));
    SharedPreferences sp = SettingsUtil.getSharedPreference(getActivity());
    CircleNetworkImageView icon = (CircleNetworkImageView) root.findViewById(R.id.view_image);
    // The photo is loaded through Volley's ImageLoader using the stored "eclass.sid", unless
    // "prefs_other_showhead" is off.
    if (sp.getBoolean("prefs_other_showhead", true)) {
      ImageLoader imageLoader = AppController.getInstance().getImageLoader();
      String path = "https://portal.school.example/auth?pic=" + sp.getString("eclass.sid", "");
      icon.setImageUrl(path, imageLoader);
    } else {
      icon.setVisibility(View.GONE);
    }
    // Teachers never see the photo, even when the show-head preference is on.
    if (sp.getBoolean("eclass.teacher", false)) {
      icon.setVisibility(View.GONE);
    }

    TextView title = (TextView) root.findViewById(R.id.view_text_1);
    // The text is the English name, a line break, then the Chinese name; only students get their
    // class appended in parentheses.
    title.setText(sp.getString("eclass.engname", "") + "\n" +
        sp.getString("eclass.chinname", "") +
        (!sp.getBoolean("eclass.teacher", false) ? " (" + sp.getString("eclass.class", "") + ")" : ""));
    statusTv = (TextView) root.findViewById(R.id.view_text_2);
    ImageButton btn = (ImageButton) root.findViewById(R.id.view_edit_btn);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        StatusEditFragment se = new StatusEditFragment();
        Bundle arg = new Bundle();
        // The editor starts with the status currently on screen. setTargetFragment lets the editor
        // reach this fragment through getTargetFragment.
        arg.putString("status", statusTv.getText().toString());
        se.setArguments(arg);
        se.setTargetFragment(ProfileFragment.this, 0);
        FragmentManager fm = ProfileFragment.this.getFragmentManager();
        se.show(fm, "edit_status");
      }
    });
    if (sp.getBoolean("eclass.teacher", false)) {
      btn.setEnabled(false);
    }

    TextView stuId = (TextView) root.findViewById(R.id.view_text_3);
    ImageView qrCode = (ImageView) root.findViewById(R.id.view_barcode);
    // For students, the ID formatted by getStudentIdAs20 is used both as the text and as the
    // barcode content.
    stuId.setText(SettingsUtil.getStudentIdAs20(sp.getString("eclass.sid", "")));

    if (!sp.getBoolean("eclass.teacher", false)) {
      qrCode.setImageBitmap(Util.getBarcodeBitmapFromString(
          getActivity(), SettingsUtil.getStudentIdAs20(sp.getString("eclass.sid", ""))));
    } else {
      qrCode.setVisibility(View.GONE);
      // Teachers see the raw stored ID, left-aligned, because the barcode next to it is hidden.
      stuId.setText(sp.getString("eclass.sid", ""));
      ((RelativeLayout.LayoutParams) stuId.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    }
    return root;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_logout:
        // Cancel closes the dialog without doing anything. Only OK refreshes the widget, clears
        // the stored login info and finishes the activity.
        new AlertDialog.Builder(this.getActivity())
            .setTitle(R.string.prefs_user_logout)
            .setMessage(R.string.prefs_user_logout_alert)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                SettingsUtil.refreshWidget(ProfileFragment.this.getActivity(), TimetableProvider.class, AppController.getInstance());
                SettingsUtil.clearLoginInfo(ProfileFragment.this.getActivity());
                ProfileFragment.this.getActivity().finish();
              }
            })
            .show();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    SharedPreferences sp = SettingsUtil.getSharedPreference(getActivity());
    if (sp != null) {
      // The first resume without agreement opens LoginActivity in acknowledgement-only mode. A
      // later resume that still lacks agreement finishes the activity.
      if (!showedLogin && !sp.getBoolean("agreed", false)) {
        startActivity(new Intent(this.getActivity(), LoginActivity.class).putExtra("showackonly", true).putExtra("isSkip", false));
        showedLogin = true;
      } else if (!sp.getBoolean("agreed", false)) {
        getActivity().finish();
      }
      // The status is fetched on every resume, so an edited status shows on return. If no ID is
      // stored, an empty ID is sent.
      new StatusJSONHandler(new Handler.DoneListener<String>() {
        @Override
        public void doneHandling(String status) {
          statusTv.setText(status);
        }
      }, sp.getString("eclass.sid", ""));
    }
  }
}
