/*
 * Reads the Album parcel and the tile colour from its intent, then sets up a grid of image cards.
 * It asks Volley for the album's photo list and appends each URL to photos. The adapter reads
 * photos directly, so the list is filled in place and the adapter is told afterwards. A failed
 * request only hides the spinner.
 */
package hk.edu.lorsatix.pv;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.tools.ListItemRecycler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the photos of one album (EXTRA_ALBUM) in a grid, under a toolbar in the album's tile
 * colour (EXTRA_COLOR). A photo opens ImageViewActivity. The list format is in PJSONHandler.
 */
public class PAlbumDetailActivity extends BaseActivity {
    public static final String EXTRA_ALBUM = "hk.edu.lorsatix.pv.album";
    public static final String EXTRA_COLOR = "hk.edu.lorsatix.pv.color";

    /**
     * URLs of the album's photos, in server order. The adapter and the click handler both index
     * into this list. Volley delivers onResponse on the main thread, where the URLs are appended.
     */
    private ArrayList<String> photos;
    private RecyclerView recyclerView;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frag);
        findViewById(R.id.view_fab).setVisibility(View.GONE);

        // The intent must carry an Album here. Its title, count and id drive the toolbar and the
        // request.
        Album album = getIntent().getParcelableExtra(EXTRA_ALBUM);
        setTitle(album.getTitle());
        // The subtitle is the count from the album list joined to a suffix string, e.g. 4 followed
        // by pv_photos. The photos loaded later are not counted again.
        getSupportActionBar().setSubtitle(album.getCount() + getString(R.string.pv_photos));
        // A tile whose palette colour was never worked out passes 0 (transparent): keep the theme's.
        int color = getIntent().getIntExtra(EXTRA_COLOR, 0);
        if (color != 0)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));

        getLayoutInflater().inflate(R.layout.frag_recycler, (ViewGroup) findViewById(R.id.view_content), true);
        recyclerView = (RecyclerView) findViewById(R.id.view_list);
        progressBar = findViewById(R.id.view_load);
        // About 160dp a column, at least two.
        recyclerView.setLayoutManager(new GridLayoutManager(this,
                Math.max(2, getResources().getConfiguration().screenWidthDp / 160)));
        // Column example: a 360dp-wide screen gives 360 / 160 = 2 columns, and an 800dp one gives
        // 5.
        recyclerView.setAdapter(new RecyclerView.Adapter<ListItemRecycler>() {
            @Override
            public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ListItemRecycler(getLayoutInflater().inflate(R.layout.recycler_grid_item_card, parent, false));
            }

            @Override
            public void onBindViewHolder(ListItemRecycler holder, int position) {
                // The mode is set on every bind because holders are recycled.
                holder.switchMode(ListItemRecycler.MODE_BG_ONLY);
                holder.getBackground().setImageUrl(photos.get(position), AppController.getInstance().getImageLoader());
                holder.setOnClickListener(new ListItemRecycler.OnClickListener() {
                    @Override
                    public void onClick(View v, int position) {
                        startActivity(new Intent(PAlbumDetailActivity.this, ImageViewActivity.class)
                                .putExtra(ImageViewActivity.EXTRA_IMAGE_LINK, photos.get(position)));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return photos.size();
            }
        });

        // The list must exist before getItemCount is first called and before the response appends
        // to it.
        photos = new ArrayList<>();
        progressBar.setVisibility(View.VISIBLE);
        load(album.getId());
    }

    private void load(String id) {
        // setShouldCache(false) below makes each opening fetch the list again. The tag "album_req"
        // groups these requests on the shared queue.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, PJSONHandler.albumUrl + id, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            // A missing "data" array or "url" field stops the loop at that item.
                            // Photos added before it are kept, and the grid still refreshes below.
                            JSONArray data = response.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++)
                                photos.add(data.getJSONObject(i).getString("url"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The grid stays empty and nothing is retried.
                progressBar.setVisibility(View.GONE);
            }
        });
        req.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(req, "album_req");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
