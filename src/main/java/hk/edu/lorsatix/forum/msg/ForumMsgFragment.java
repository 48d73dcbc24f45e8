/*
 * Shows the messages of one forum topic as a chat-style list and lets the user post text or a
 * picked image, select messages to copy, delete or inspect, and follow or unfollow the topic.
 * refresh() loads the topic's messages through ForumMsgJSONHandler, and updateAdapter() copies
 * them into listData before the recycler adapter is updated. Sending goes through
 * ForumUtil.InputAsync, which calls back onTaskCompleted(), and that reloads the list. listData
 * and selectedPos are shared by the adapter, the action-mode callback and the saved state, and
 * each entry of selectedPos is a position in listData. onActivityCreated() must set forumTopic,
 * listData and selectedPos before the menu, adapter or onResume() read them.
 */
package hk.edu.lorsatix.forum.msg;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.DividerItemDecoration;
import hk.edu.lorsatix.app.SwipeRefreshFragment;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ConnectUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ForumUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.forum.cate.ForumCateFragment;
import hk.edu.lorsatix.forum.topic.ForumTopic;
import hk.edu.lorsatix.pv.ImageViewActivity;
import hk.edu.lorsatix.settings.login.LoginActivity;
import hk.edu.lorsatix.tools.ListItemRecycler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class ForumMsgFragment extends SwipeRefreshFragment implements ForumUtil.OnTaskCompleted {
    /**
     * Topic read from the fragment arguments; its category id and topic id go into every load,
     * post and delete.
     */
    private ForumTopic forumTopic;
    /**
     * Messages in display order. The adapter reads this list directly, and it is restored from the
     * saved state after recreation.
     */
    private ArrayList<ForumMsg> listData;
    /**
     * appSid is the user's sid from preferences; a message counts as the user's own when its sid
     * equals it. writtenText holds the draft text captured before the image picker opens.
     * prefThisName is this topic's key in the "follow_noti" set.
     */
    private String appSid, writtenText, prefThisName;
    /**
     * Adapter positions of the selected rows. A non-empty list means the action mode should be
     * shown, which is why onResume() restarts it.
     */
    private ArrayList<Integer> selectedPos;
    private ActionMode mActionMode;
    /**
     * Guard for the follow switch: changeIcon() sets it to false while it moves the switch itself,
     * so the listener ignores that change.
     */
    private boolean notiChange;
    private EditText editText;
    private TextView textLength;
    /**
     * Counter colour captured before any animation, used as the target when the counter turns back
     * from red.
     */
    private int textLengthColor;
    private CheckBox checkBox;
    private ProgressBar progressBar;
    private ImageButton imageButton;

    /**
     * Request code for the image picker, checked in onActivityResult().
     */
    private static final int PICK_IMAGE = 689;
    /**
     * Latest decoded image for the send dialog. BitmapImageView sets it on the main thread, and
     * the OK button reads it.
     */
    private Bitmap bmp;

    /**
     * Bounds that decodeSampledBitmap() halves the image toward before the full decode.
     */
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1080;

    private SharedPreferences sharedPreferences;
    private SwitchCompat notiSwitch;
    /**
     * Kept so onCreateOptionsMenu() can skip the first load when the list was restored from saved
     * state.
     */
    private Bundle savedInstanceState;

    /**
     * Sets the switch to match whether prefThisName is in the follow set. notiChange is false
     * around setChecked() so the switch listener does not treat this as a user toggle. Call it
     * only after notiSwitch has been assigned in onCreateOptionsMenu().
     */
    private void changeIcon() {
        if (sharedPreferences.getStringSet("follow_noti", new HashSet<String>()).contains(prefThisName)) {
            notiChange = false;
            notiSwitch.setChecked(true);
            notiChange = true;
        } else {
            notiChange = false;
            notiSwitch.setChecked(false);
            notiChange = true;
        }
    }

    /**
     * Has three outcomes: no connection shows a notice; a user who has not agreed is sent to
     * LoginActivity in acknowledgement-only mode; otherwise the messages are fetched. The refresh
     * indicator is turned off in each branch, and in the fetch branch only once the answer
     * arrives.
     */
    private void refresh() {
        setRefreshing(true);
        if (ConnectUtil.getEnableConnection(getActivity())) {
            if (SettingsUtil.getSharedPreference(getActivity()).getBoolean("agreed", false)) {
                new ForumMsgJSONHandler(forumTopic.getCateId(), forumTopic.getId(), appSid, new XMLHandlerVolley.DoneListener<ForumMsg>() {
                    @Override
                    public void xmlDoneHandling(ArrayList<ForumMsg> forumMsgs) {
                        // The answer can arrive after the fragment has left its activity, so the
                        // list is touched only while both the activity and the recycler view still
                        // exist.
                        if (getActivity() != null && getRecyclerView() != null) {
                            if (forumMsgs != null) // null: the load failed, the shown messages stay
                                updateAdapter(forumMsgs);
                            setRefreshing(false);
                        }
                    }
                });
            } else {
                setRefreshing(false);
                startActivity(new Intent(getActivity(), LoginActivity.class).putExtra("showackonly", true).putExtra("isSkip", false));
            }
        } else {
            setRefreshing(false);
            ConnectUtil.showNoConnection(getActivity());
        }
    }

    /**
     * Appends one message. The old list is copied before the change so updateRecyclerAdapter() can
     * compare old and new contents, and the list then scrolls to the new last row.
     */
    private void updateAdapter(ForumMsg forumMsg) {
        @SuppressWarnings("unchecked")
        ArrayList oldList = new ArrayList<>(listData);
        listData.add(forumMsg);
        updateRecyclerAdapter(oldList, listData, true, false);
        if (listData.size() > 0)
            getRecyclerView().smoothScrollToPosition(listData.size() - 1);
    }

    /**
     * Replaces the whole list with a fresh load. ForumUtil.keepSelection() receives the old and
     * new lists along with selectedPos and the action mode before the adapter is updated, so rows
     * are rebound against the selection it leaves.
     */
    private void updateAdapter(ArrayList<ForumMsg> forumMsgs) {
        @SuppressWarnings("unchecked")
        ArrayList oldList = new ArrayList<>(listData);
        listData.clear();
        listData.addAll(forumMsgs);
        ForumUtil.keepSelection(selectedPos, oldList, listData, mActionMode);
        updateRecyclerAdapter(oldList, listData, true, false);
        if (listData.size() > 0)
            getRecyclerView().smoothScrollToPosition(listData.size() - 1);
    }

    /**
     * Public entry for adding one message; it is ignored once the fragment is detached or has no
     * recycler view.
     */
    public void addNewMsg(String id, String sid, String name, String className, String msg, String imgLink, String date) {
        if (getActivity() != null && getRecyclerView() != null)
            updateAdapter(new ForumMsg(id, sid, name, className, msg, imgLink, date));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        forumTopic = getArguments().getParcelable(ForumCateFragment.EXTRA_TOPIC_PARCEL);
        // Builds the follow key from both ids; for example, category 3 and topic 15 give "c3t15".
        prefThisName = "c" + forumTopic.getCateId() + "t" + forumTopic.getId();

        sharedPreferences = SettingsUtil.getSharedPreference(getActivity());
        appSid = sharedPreferences.getString("eclass.sid", "");

        setHasOptionsMenu(true);

        this.savedInstanceState = savedInstanceState;
        // With saved state, both lists come back under the keys that onSaveInstanceState() writes.
        if (savedInstanceState == null) {
            listData = new ArrayList<>();
            selectedPos = new ArrayList<>();
        } else {
            listData = savedInstanceState.getParcelableArrayList("listData");
            selectedPos = savedInstanceState.getIntegerArrayList("posArray");
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Rows stack from the bottom like a chat, which matches updateAdapter() scrolling to the
        // last message.
        linearLayoutManager.setStackFromEnd(true);
        setRecyclerLayoutManager(linearLayoutManager);
        setRecyclerItemAnimator(new DefaultItemAnimator());
        addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));
        setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>() {
            @Override
            public int getItemCount() {
                return listData.size();
            }

            @Override
            public void onBindViewHolder(final ListItemRecycler holder, final int position) {
                final ForumMsg forumMsg = listData.get(position);
                holder.switchMode(ListItemRecycler.MODE_CHAT);
                // The title is the sender's name, followed by a space and the class name unless
                // the name is exactly "Anonymous".
                holder.setTitleText(forumMsg.getName() + (forumMsg.getName().equals("Anonymous") ? "" : " " + forumMsg.getClassName()));
                holder.getSubtitleText().setAutoLinkMask(Linkify.ALL);
                holder.setSubtitleText(forumMsg.getMsg());
                // No line limit, so the whole message text is shown.
                holder.setSubtitleTextMaxLines(Integer.MAX_VALUE);
                holder.getContentIcon().setVisibility(View.GONE);
                holder.setTimeText(forumMsg.getTimeDifferenceString(getActivity()));
                // Holders are reused for other rows, so each bind sets the highlight again from
                // selectedPos.
                holder.setSelected(selectedPos.contains(position));
                // A message with an image link shows the image inline when the preference is on
                // (its default comes from a resource). Otherwise an attach-photo button is shown
                // that loads the image on tap. Messages without a link hide both.
                if (forumMsg.getImgLink() != null && !forumMsg.getImgLink().equals("")) {
                    if (SettingsUtil.getSharedPreference(getActivity()).getBoolean("prefs_forum_msg_show_img", getResources().getBoolean(R.bool.prefs_forum_msg_show_img_default))) {
                        holder.getContentImage().setImageUrl(forumMsg.getImgLink(), AppController.getInstance().getImageLoader());
                        holder.getContentImage().setVisibility(View.VISIBLE);
                        holder.getSecondaryBtn().setVisibility(View.GONE);
                    } else {
                        holder.setSecondaryBtn(R.drawable.ic_action_attach_photo);
                        holder.getSecondaryBtn().setVisibility(View.VISIBLE);
                        holder.getContentImage().setVisibility(View.GONE);
                    }
                } else {
                    holder.getContentImage().setVisibility(View.GONE);
                    holder.getSecondaryBtn().setVisibility(View.GONE);
                }
                // Set on every bind, replacing the listener of whatever row the holder showed
                // before. A tap loads the image into this row and hides the button.
                holder.getSecondaryBtn().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.getContentImage().setImageUrl(forumMsg.getImgLink(), AppController.getInstance().getImageLoader());
                        holder.getContentImage().setVisibility(View.VISIBLE);
                        view.setVisibility(View.GONE);
                    }
                });

                holder.setOnClickListener(new ListItemRecycler.OnClickListener() {
                    @Override
                    public void onClick(View view, int _position) {
                        // While the action mode is active, a tap toggles the row's selection.
                        // invalidate() makes onPrepareActionMode() update the count and the menu,
                        // and an empty selection ends the mode, which then clears the highlights.
                        if (mActionMode != null) {
                            if (!selectedPos.contains(_position)) {
                                holder.setSelected(true);
                                selectedPos.add(_position);
                            } else {
                                holder.setSelected(false);
                                selectedPos.remove((Integer) _position);
                            }
                            mActionMode.invalidate();
                            if (selectedPos.size() == 0)
                                mActionMode.finish();
                        } else {
                            // Outside the action mode, a tap opens the full image only if the
                            // inline image is showing, not while it is still hidden behind the
                            // attach button.
                            if (forumMsg.getImgLink() != null && !forumMsg.getImgLink().equals("") && holder.getContentImage().getVisibility() != View.GONE) {
                                startActivity(new Intent(getActivity(), ImageViewActivity.class)
                                        .putExtra(ImageViewActivity.EXTRA_IMAGE_LINK, forumMsg.getImgLink()));
                            }
                        }
                    }
                });

                holder.setOnLongClickListener(new ListItemRecycler.OnLongClickListener() {
                    @Override
                    public void onLongClick(View view, int _position) {
                        // A long press starts the action mode if it is not active, then toggles
                        // the row like a tap. Long-pressing the only selected row deselects it, so
                        // the mode ends right away.
                        if (mActionMode == null)
                            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                        if (!selectedPos.contains(_position)) {
                            holder.setSelected(true);
                            selectedPos.add(_position);
                        } else {
                            holder.setSelected(false);
                            selectedPos.remove((Integer) _position);
                        }
                        mActionMode.invalidate();
                        if (selectedPos.size() == 0)
                            mActionMode.finish();
                    }
                });
            }

            @Override
            public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                return new ListItemRecycler(inflater.inflate(R.layout.recycler_list_item, parent, false));
            }
        });

        setColorScheme(R.color.dbs_blue_40light);
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    /**
     * Decodes the picked image off the main thread. params[0] is the file path or null, and
     * params[1] is the picked Uri. The resolver is taken when the task is built, while the
     * fragment is still attached.
     */
    class BitmapImageView extends AsyncTask {
        ImageButton button;
        ContentResolver resolver = getActivity().getContentResolver();

        public BitmapImageView(ImageButton button) {
            this.button = button;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeSampledBitmap(params);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            showBitmap((Bitmap) bitmap);
        }

        /**
         * Decodes in two passes: the first reads only the size, and the second decodes with a
         * power-of-two sample size. The longer side drives the loop; for example, 4000x3000 takes
         * scale 1→2→4 because 4000/2=2000 is still over 1920 and 4000/4=1000 is not, giving about
         * 1000x750. A portrait 3000x4000 gets 4 the same way through the height check.
         */
        protected Bitmap decodeSampledBitmap(Object[] data) {
            String path = (String) data[0];
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(path, (Uri) data[1], options);

            // Calculate inSampleSize
            int scale = 1;
            int width = options.outWidth;
            int height = options.outHeight;
            if (height > MAX_HEIGHT || width > MAX_WIDTH) {
                if (width > height)
                    while (width/scale > MAX_WIDTH)
                        scale *= 2;
                else
                    while (height/scale > MAX_HEIGHT)
                        scale *= 2;
            }
            options.inSampleSize = scale;

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return decode(path, (Uri) data[1], options);
        }

        /** Decodes the file at path or, from a provider that gives no file path, the picked uri. */
        private Bitmap decode(String path, Uri uri, BitmapFactory.Options options) {
            if (path != null)
                return BitmapFactory.decodeFile(path, options);
            // The stream is closed by try-with-resources. A failed open or read gives null, and
            // showBitmap() ignores null.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Runs on the main thread from onPostExecute(). The preview and bmp change only for a
         * decoded bitmap, so a failed decode leaves bmp null and the send button does nothing.
         */
        protected void showBitmap(Bitmap bitmap) {
            if (button != null && bitmap != null) {
                button.setImageBitmap(bitmap);
                bmp = bitmap;
            }
        }
    }

    /**
     * When an image is picked, a confirmation dialog opens at once with a caption field and a
     * preview that fills in when decoding finishes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            View imageDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_forum_image, null);
            final EditText viewEditText = (EditText) imageDialog.findViewById(R.id.view_et);
            // Fills the caption with the draft saved when the picker was opened, and puts the
            // cursor after it.
            if (writtenText != null && !writtenText.equals("")) {
                viewEditText.setText(writtenText);
                viewEditText.setSelection(writtenText.length());
            }

            // Asks the provider for the image's file path. When the provider lacks that column the
            // path is null, and decode() reads through the Uri instead.
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(data.getData(), projection, null, null, null);
            assert cursor != null;
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(projection[0]);
            String imgDecodableString = columnIndex < 0 ? null : cursor.getString(columnIndex);
            cursor.close();

            ImageButton viewButton = (ImageButton) imageDialog.findViewById(R.id.view_ib);
            BitmapImageView imageView = new BitmapImageView(viewButton);
            bmp = null; // not the last image sent (recycled) until this one is decoded
            imageView.execute(imgDecodableString, data.getData());

            // Tapping the preview opens the picked image in an external viewer via its Uri.
            viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(data.getData(), "image/*"));
                }
            });

            new AlertDialog.Builder(getActivity())
                    .setTitle("Send Image")
                    .setMessage("Are you sure you want to send this image?")
                    .setView(imageDialog)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (bmp == null) // not decoded (yet): nothing to send
                                return;
                            // Writes the bitmap as JPEG at quality 50 into the private file
                            // "temp_bitmap.png", recycles it, and passes that file name to
                            // InputAsync with the caption. The image post passes false where a
                            // text post passes the checkbox state. The result comes back through
                            // onTaskCompleted() because this fragment is the listener.
                            try (FileOutputStream fileOutputStream = getActivity().openFileOutput("temp_bitmap.png", Context.MODE_PRIVATE)) {
                                bmp.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
                                fileOutputStream.close();
                                bmp.recycle();
                                new ForumUtil.InputAsync(getActivity(), ForumMsgFragment.this, true).execute(SettingsUtil.getSharedPreference(getActivity()).getString("eclass.sid", ""),
                                        forumTopic.getCateId(), forumTopic.getId(), viewEditText.getText().toString(), "temp_bitmap.png", false, null, ForumUtil.MSG_INPUT);

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Contextual menu over the selected rows. Each callback reads selectedPos as positions in
     * listData.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_forum_context, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title shows the selection count. Details appear only for a single selection, and
            // delete appears only when every selected message's sid equals appSid. For example,
            // with three rows selected and one from someone else, delete is hidden. The follow
            // item is always hidden here.
            mode.setTitle(String.valueOf(selectedPos.size()));
            menu.findItem(R.id.menu_detail).setVisible(selectedPos.size() == 1);
            boolean allOwn = true;
            for (int i = 0; i < selectedPos.size(); i++) {
                if (!listData.get(selectedPos.get(i)).getSid().equals(appSid))
                    allOwn = false;
            }
            menu.findItem(R.id.menu_delete).setVisible(allOwn);
            menu.findItem(R.id.menu_noti).setVisible(false);
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            ForumMsg forumMsg;
            switch (item.getItemId()) {
                // Copies the messages in the order they were selected, not list order, one
                // "name:message" line each, such as "n1:hi\nn2:ok\n".
                case R.id.menu_copy:
                    String clip = "";
                    for (int i = 0; i < selectedPos.size(); i++) {
                        forumMsg = listData.get(selectedPos.get(i));
                        clip += forumMsg.getName() + ":" + forumMsg.getMsg() + "\n";
                    }
                    ((ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Copied message", clip));
                    Snackbar.make(getView(), R.string.clipboard, Snackbar.LENGTH_LONG).show();
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                // After confirmation, each selected message whose sid is the user's own gets its
                // own delete request. Every success shows a notice and reloads. The positions are
                // read inside the loop before mode.finish() clears selectedPos, so the ids are
                // already taken.
                case R.id.menu_delete:
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.forum_msg_delete_msg)
                            .setMessage(R.string.forum_msg_delete_desc)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    for (int i = 0; i < selectedPos.size(); i++) {
                                        if (listData.get(selectedPos.get(i)).getSid().equals(appSid))
                                            ForumUtil.delete(appSid,
                                                    forumTopic.getCateId(), null,
                                                    listData.get(selectedPos.get(i)).getId(), "msg", new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String response) {
                                                            if (getView() == null) // the screen was left before the answer
                                                                return;
                                                            Snackbar.make(getView(), R.string.forum_msg_deleted, Snackbar.LENGTH_LONG).show();
                                                            if (!isRefreshing())
                                                                setRefreshing(true);
                                                            refresh();
                                                        }
                                                    });
                                    }
                                    mode.finish();
                                }
                            })
                            .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                            .show();
                    return true;
                // Details are shown for the first selected row, which is the only one when this
                // item is visible.
                case R.id.menu_detail:
                    forumMsg = listData.get(selectedPos.get(0));
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.forum_dialog_message)
                            .setMessage(String.format(getString(R.string.forum_msg_dialog),
                                    forumMsg.getName(), forumMsg.getClassName(), forumMsg.getSimpleDateWithTimeString()))
                            .show();
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs on every exit, including finish() from the menu items. It resets the mode and
            // selection, then rebinds all rows so no highlight is left.
            mActionMode = null;
            selectedPos.clear();
            getRecyclerAdapter().notifyDataSetChanged();
        }
    };

    /**
     * Adds the input row (text, counter, attach, checkbox, send, progress) to the base layout's
     * footer. editText, textLength, checkBox, progressBar and imageButton are assigned here and
     * used by later callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View footerView = inflater.inflate(R.layout.forum_msg_edittext, container, false);
        getFooterView().addView(footerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        editText = (EditText) footerView.findViewById(R.id.view_et);
        editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), (int) getResources().getDimension(R.dimen.padding_mlarge), editText.getPaddingBottom());
        textLength = (TextView) footerView.findViewById(R.id.length_count_tv);
        // Captured before any animation runs, so it is the layout's own counter colour.
        textLengthColor = textLength.getCurrentTextColor();
        ImageButton attachImage = (ImageButton) footerView.findViewById(R.id.view_attach);
        attachImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current draft is saved before the picker opens, so the image dialog can show
                // it as the caption.
                Intent i = new Intent(Intent.ACTION_PICK).setType("image/*");
                if (editText.getText() != null && !editText.getText().toString().equals(""))
                    writtenText = editText.getText().toString();
                startActivityForResult(i, PICK_IMAGE);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows characters left out of 250. Empty text or more than 250
                // characters disables send and turns the counter red; for example, 260 characters
                // shows "-10". Each animation starts only if the colour is not already at its
                // target.
                int length = s.length();
                textLength.setText(String.valueOf(250 - length));
                if (length > 250 || length <= 0) {
                    imageButton.setEnabled(false);
                    if (textLength.getCurrentTextColor() != Color.parseColor("#fff44336")) {
                        ObjectAnimator animator = ObjectAnimator.ofObject(textLength, "textColor", new ArgbEvaluator(),
                                textLengthColor, Color.parseColor("#fff44336"));
                        animator.setDuration(200);
                        animator.start();
                    }
                } else {
                    imageButton.setEnabled(true);
                    if (textLength.getCurrentTextColor() != textLengthColor) {
                        ObjectAnimator animator = ObjectAnimator.ofObject(textLength, "textColor", new ArgbEvaluator(), Color.parseColor("#fff44336"), textLengthColor);
                        animator.setDuration(200);
                        animator.start();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        checkBox = (CheckBox) footerView.findViewById(R.id.view_checkBox);
        // Switching the checkbox fades the footer background between light and grey. Its state is
        // sent as a flag with text posts.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ObjectAnimator animator = ObjectAnimator.ofObject(getFooterView(), "backgroundColor", new ArgbEvaluator(),
                            ContextCompat.getColor(getActivity(), android.R.color.background_light), Color.parseColor("#ffdddddd"));
                    animator.setDuration(200);
                    animator.start();
                } else {
                    ObjectAnimator animator = ObjectAnimator.ofObject(getFooterView(), "backgroundColor", new ArgbEvaluator(),
                            Color.parseColor("#ffdddddd"), ContextCompat.getColor(getActivity(), android.R.color.background_light));
                    animator.setDuration(200);
                    animator.start();
                }
            }
        });

        progressBar = (ProgressBar) footerView.findViewById(R.id.view_progressBar);
        imageButton = (ImageButton) footerView.findViewById(R.id.view_btn);
        // Empty text is ignored. While a post is in flight, the send button is swapped for the
        // progress bar until onTaskCompleted() swaps them back.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editText.getText().toString().equals("")) {
                    if (ConnectUtil.getEnableConnection(getActivity())) {
                        progressBar.setVisibility(View.VISIBLE);
                        imageButton.setVisibility(View.GONE);
                        new ForumUtil.InputAsync(getActivity(), ForumMsgFragment.this, false).execute(appSid, forumTopic.getCateId(), forumTopic.getId(), editText.getText().toString(), null, checkBox.isChecked(), null, ForumUtil.MSG_INPUT);
                    } else
                        ConnectUtil.showNoConnection(getActivity());
                }
            }
        });
        // Stays disabled until the text watcher sees between 1 and 250 characters.
        imageButton.setEnabled(false);

        return view;
    }

    /**
     * Builds the options menu. The follow switch is shown only when the topic has a creator sid,
     * name, class and create date. Otherwise it is hidden and notiSwitch stays unassigned.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_forum_msg, menu);
        inflater.inflate(R.menu.menu_refresh, menu);
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (forumTopic.getCreatorSid().isEmpty() || forumTopic.getCreatorName().isEmpty() || forumTopic.getCreatorClass().isEmpty() || forumTopic.getSimpleCreateDateWithTimeString().isEmpty())
            menu.findItem(R.id.menu_noti).setVisible(false);
        else {

            notiSwitch = (SwitchCompat) menu.findItem(R.id.menu_noti).getActionView().findViewById(R.id.view_switch);
            changeIcon();
            notiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only user flips pass the guard. If the topic is already followed, a dialog
                    // asks to unfollow; Cancel or Back calls changeIcon() to move the switch back,
                    // and OK removes the key. Otherwise the topic's details are stored under
                    // prefThisName and a notice is shown.
                    if (notiChange) {
                        if (sharedPreferences.getStringSet("follow_noti", new HashSet<String>()).contains(prefThisName)) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.forum_turn_off_noti)
                                    .setMessage(R.string.forum_turn_off_noti_detail)
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            changeIcon();
                                        }
                                    })
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ForumUtil.removeFromSP(getActivity(), prefThisName);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            changeIcon();
                                        }
                                    })
                                    .show();
                        } else {
                            ForumUtil.addToSP(getActivity(), forumTopic.getName(), forumTopic.getCreatorSid(),
                                    forumTopic.getCreatorName(), forumTopic.getCreatorClass(),
                                    forumTopic.getCreateDateStringInFrom(), forumTopic.getCateName(),
                                    forumTopic.getId(), forumTopic.getCateId(), prefThisName);
                            Snackbar.make(getView(), "Topic followed", Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
        // The refresh item stays only when the arguments ask for it.
        if (!getArguments().getBoolean(ForumCateFragment.EXTRA_SHOW_REFRESH))
            refresh.setVisible(false);
        // First load for a fresh start only; a restored fragment already has its list. The
        // isRefreshing() check avoids starting a second load while one is running.
        if (savedInstanceState == null && !isRefreshing())
            refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                refresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloads on every resume unless a load is already running. If a restored selection is
     * non-empty, the action mode is started again so the highlighted rows can still be acted on.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isRefreshing())
            refresh();
        if (mActionMode == null && selectedPos.size() > 0)
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
    }

    /**
     * Saves the list and the selection under the keys that onActivityCreated() reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("listData", listData);
        outState.putIntegerArrayList("posArray", selectedPos);
    }

    /**
     * Called with the post result, where an empty result means the post failed. The send button is
     * restored first. The notice and reload are skipped when the view is gone.
     */
    @Override
    public void onTaskCompleted(String result) {
        progressBar.setVisibility(View.GONE);
        imageButton.setVisibility(View.VISIBLE);
        if (getView() == null) // the screen was left before the answer
            return;
        Snackbar.make(getView(), result.isEmpty() ? "Message not sent" : "Message Sent", Snackbar.LENGTH_LONG).show();
        refresh();
    }
}
