/*
 * Renders one HomepageItem as a header image, its HTML body in a WebView and, when present, a list
 * of attachments to download. The action bar starts transparent and fades in as the page scrolls
 * past the header. It is tinted with palColor, which begins as the window's status bar color and
 * is replaced by a color sampled from the header image once Palette finishes. On Lollipop and
 * later the status bar is blended from dbs_blue toward that color over the same scroll range, then
 * darkened.
 */
package hk.edu.lorsatix.home;

import android.animation.ArgbEvaluator;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ConnectUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.widget.ScrollView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HomepageDetailFragment extends Fragment {
	
	private ColorDrawable mActionBarDrawable;
	/**
	 * Stays 0 below Lollipop unless the palette replaces it. It is read on every scroll, so a
	 * color found after the image loads takes effect at the next scroll.
	 */
	private int palColor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final HomepageItem item = getArguments().getParcelable(HomepageDetailActivity.EXTRA_ITEM);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			palColor = getActivity().getWindow().getStatusBarColor();
		}
		mActionBarDrawable = new ColorDrawable(palColor);
		((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(mActionBarDrawable);
		getActivity().setTitle(item.getTitle());
		
		final View root = inflater.inflate(R.layout.frag_homepage, container, false);
		
		ScrollView scroll = (ScrollView) root.findViewById(R.id.view_scroll);
		scroll.setOnScrollChangedListener(new ScrollView.OnScrollChangedListener() {
			@Override
			public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
				int headerHeight;
				Point screen = Util.getScreenSize(getActivity());

				// Tablets in landscape use a fixed header height from dimens instead of the image
				// view's measured height.
				if (Util.getTablet(getActivity()) && screen.x > screen.y) {
					headerHeight = getResources().getDimensionPixelSize(R.dimen.big_image_web_top_margin);
				} else {
					headerHeight = root.findViewById(R.id.image1).getHeight();
				}
				
				// Clamps the scroll offset to the header height and scales it to 0..1. With a 400
				// px header, t = 100 gives 0.25 and alpha 63, any t of 400 or more gives 255, and
				// overscroll below zero gives 0.
				float ratio = (float) Math.min(Math.max(t, 0), headerHeight) / headerHeight;
				int newAlpha = (int) (ratio * 255);

				// The color is refreshed only after the palette has changed palColor. setAlpha
				// still runs on every call, so the drawable always ends at the computed
				// transparency.
				if (mActionBarDrawable.getColor() != palColor) {
					mActionBarDrawable.setColor(palColor);
				}
				mActionBarDrawable.setAlpha(newAlpha);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// At ratio 0 the blend is pure dbs_blue and at 1 pure palColor. hsv[2] is
					// brightness, so scaling it by 0.6 gives a darker shade of the bar's tint.
					Integer newColor = (Integer) new ArgbEvaluator().evaluate(ratio,
							ContextCompat.getColor(getActivity(), R.color.dbs_blue), palColor);

					float[] hsv = new float[3];
					Color.colorToHSV(newColor, hsv);
					hsv[2] *= 0.6f;
					getActivity().getWindow().setStatusBarColor(Color.HSVToColor(hsv));
				}
			}
		});
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Below Jelly Bean MR1 the action bar is handed the drawable again on every
			// invalidation, so alpha changes from the scroll listener get drawn.
			mActionBarDrawable.setCallback(new Drawable.Callback() {
				@Override
				public void invalidateDrawable(Drawable who) {
					((AppCompatActivity) getActivity())
							.getSupportActionBar().setBackgroundDrawable(who);
				}
			
				@Override
				public void scheduleDrawable(Drawable who, Runnable what, long when) {
			
				}
			
				@Override
				public void unscheduleDrawable(Drawable who, Runnable what) {
			
				}
			});
		}
		
		// The bar starts fully transparent, so the header image shows through until the user
		// scrolls.
		mActionBarDrawable.setAlpha(0);
		
		NetworkImageView homeImage = (NetworkImageView) root.findViewById(R.id.image1);
		homeImage.setDefaultImageResId(R.drawable.bg_placeholder);
		if (!item.getImage().equals("")) {
			AppController.getInstance().getImageLoader().get(item.getImage(), new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					// Volley can answer first with no bitmap while the image is still loading, so
					// only a real bitmap is sampled.
					if (response.getBitmap() != null) {
						Palette.from(response.getBitmap()).generate(new Palette.PaletteAsyncListener() {
							@Override
							public void onGenerated(Palette palette) {
								// Falls back from dark vibrant to vibrant to muted; if the image
								// has none of these swatches, palColor keeps its previous value.
								if (palette.getDarkVibrantSwatch() != null) {
									palColor = palette.getDarkVibrantColor(palColor);
								} else if (palette.getVibrantSwatch() != null) {
									palColor = palette.getVibrantColor(palColor);
								} else if (palette.getMutedSwatch() != null) {
									palColor = palette.getMutedColor(palColor);
								}
							}
						});
					}
				}
				
				@Override
				public void onErrorResponse(VolleyError error) {
				
				}
			});
			homeImage.setImageUrl(item.getImage(), AppController.getInstance().getImageLoader());
		}
		
		WebView webContent = (WebView) root.findViewById(R.id.view_web);
		webContent.loadDataWithBaseURL(null, item.getContent(), "text/html", "UTF-8", null);
		webContent.getSettings().setSupportZoom(true);
		
		if (item.getAttachments().size() == 0) {
			root.findViewById(R.id.view_card_1).setVisibility(View.GONE);
		} else {
			ListView listAttachments = (ListView) root.findViewById(R.id.view_list);
			// The "att" key matches the single key that getAttachmentsInMap writes for each file
			// name.
			SimpleAdapter adapter = new SimpleAdapter(getActivity(),
					item.getAttachmentsInMap(),
					android.R.layout.simple_list_item_1,
					new String[] {"att"},
					new int[] {android.R.id.text1});
			listAttachments.setAdapter(adapter);
			listAttachments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (ConnectUtil.getEnableConnection(getActivity())) {
						String url = null;
						try {
							// The row position indexes the same attachments list the adapter was
							// built from, so the file name matches the clicked row.
							url = "http://www.school.example/datafiles/attachment/" + item.getId() + "/" +
									URLEncoder.encode(item.getAttachments().get(position), "UTF-8");
							// URLEncoder turns a space into "+", which a path does not read as a
							// space, so "my file.pdf" becomes "my+file.pdf" and then
							// "my%20file.pdf". A literal plus was already encoded as "%2B" and is
							// left alone.
							url = url.replace("+", "%20");
							
							ConnectUtil.showDownload(getActivity(), url, item.getAttachments().get(position));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						ConnectUtil.showNoConnection(getActivity());
					}
				}
			});
		}
		
		return root;
	}
}
