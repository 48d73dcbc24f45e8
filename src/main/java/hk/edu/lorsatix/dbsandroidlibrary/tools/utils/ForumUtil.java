/*
 * Talks to a forum service: it posts messages and topics, hides them, tracks followed topics for
 * notifications, and keeps list selections across refreshes. Follow data lives in the shared
 * preferences. PREFS_FOLLOW_NOTI holds the set of followed IDs, and each ID is also a key of its
 * own holding that topic's message set; addToSP and removeFromSP keep both in step. Hiding goes
 * through Volley's shared queue. Posting uses InputAsync, which writes a multipart form by hand
 * over HttpURLConnection and passes the reply to an OnTaskCompleted listener on the main thread.
 * Both kinds of request carry the sid and an MD5 token derived from it.
 */
package hk.edu.lorsatix.dbsandroidlibrary.tools.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v7.view.ActionMode;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ForumUtil {

    public final static String MSG_INPUT = "https://forum.school.example/forum/input.php";
    public final static String MSG_HIDE = "https://forum.school.example/forum/hide.php";
    public final static String TOPIC_INPUT = "https://forum.school.example/forum/input_topic.php";
    public final static String TOPIC_HIDE = "https://forum.school.example/forum/hide_topic.php";

    public final static String PREFS_FOLLOW_NOTI = "follow_noti";

    public static void addToSP(Context c, String m0, String m1, String m2, String m3, String m4, String m5, String m6, String m7, String ID) {
        Set<String> msg = new HashSet<>();
        // A set keeps no order and merges equal strings, so the index prefix keeps the eight
        // entries apart and records each one's position.
        msg.add("0. " + m0);
        msg.add("1. " + m1);
        msg.add("2. " + m2);
        msg.add("3. " + m3);
        msg.add("4. " + m4);
        msg.add("5. " + m5);
        msg.add("6. " + m6);
        msg.add("7. " + m7);
        // copy: the set returned by getStringSet must not be modified in place
        Set<String> pros = new HashSet<>(SettingsUtil.getSharedPreference(c).getStringSet(PREFS_FOLLOW_NOTI, new HashSet<String>()));
        pros.add(ID);
        // One editor commits the message set and the follow list together; apply writes them to
        // disk in the background.
        SettingsUtil.getSharedPreference(c).edit().putStringSet(ID, msg).putStringSet(PREFS_FOLLOW_NOTI, pros).apply();
    }

    public static void delete(final String SID, final String categoryID, @Nullable final String topicID, @Nullable final String msgID, final String type, Response.Listener<String> listener) {
        // The URL and the id field are chosen by separate tests: "msg" picks MSG_HIDE, while only
        // "topic" sends topicId, and any other type sends msgId.
        StringRequest strReq = new StringRequest(Request.Method.POST, type.equals("msg") ? MSG_HIDE : TOPIC_HIDE, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The token is the MD5 hex of the sid wrapped in "sdg" on both sides, the same
                // token InputAsync sends.
                params.put("token", EncryptUtil.encryptMD5("sdg" + SID + "sdg"));
                params.put("sid", SID);
                params.put("categoryId", categoryID);
                if (type.equals("topic")) {
                    params.put("topicId", topicID);
                } else {
                    params.put("msgId", msgID);
                }
                return params;
            }
        };
        // These are Volley's arguments: an initial timeout of 0 ms, at most one retry and a
        // backoff multiplier of 1.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
        AppController.getInstance().addToRequestQueue(strReq, "req");
    }

    /**
     * Moves the selected positions with their items from oldList into newList; an item that is gone
     * leaves the selection, and the action mode ends once nothing stays selected.
     */
    public static void keepSelection(List<Integer> selectedPos, List<?> oldList, List<?> newList, @Nullable ActionMode actionMode) {
        // The loop walks backwards so that remove(i) only shifts entries already visited; remove
        // takes an int here, so it removes by index and not by the Integer value.
        for (int i = selectedPos.size() - 1; i >= 0; i--) {
            // Each selected position must be a valid index into oldList; indexOf matches by
            // equals, so when an item appears twice the first match wins.
            int at = newList.indexOf(oldList.get(selectedPos.get(i)));
            if (at < 0) selectedPos.remove(i); else selectedPos.set(i, at);
        }
        if (actionMode != null) {
            // invalidate makes the action mode prepare its menu again for the new selection, and
            // an empty selection ends the mode.
            if (selectedPos.isEmpty()) actionMode.finish(); else actionMode.invalidate();
        }
    }

    public static void removeFromSP(Context c, String ID) {
        // copy: the set returned by getStringSet must not be modified in place
        Set<String> pros = new HashSet<>(SettingsUtil.getSharedPreference(c).getStringSet(PREFS_FOLLOW_NOTI, new HashSet<String>()));
        pros.remove(ID);
        // Drops both the topic's message set and its entry in the follow list in one edit, undoing
        // addToSP.
        SettingsUtil.getSharedPreference(c).edit().remove(ID).putStringSet(PREFS_FOLLOW_NOTI, pros).apply();
    }

    public interface OnTaskCompleted {
        void onTaskCompleted(String s);
    }

    /**
     * Raw AsyncTask that takes an Object array laid out by index: 0 sid, 1 category id, 2 topic
     * id, 3 message text, 4 image file name, 5 anonymous flag as a Boolean, 6 topic title, 7
     * target URL. Indexes 2, 3 and 5 are read only when index 7 is MSG_INPUT, index 6 only
     * otherwise, and index 4 only when withImg is set.
     */
    public static class InputAsync extends AsyncTask {

        private final static String BOUNDARY = "*****";
        private final static String HYPHENS = "--";
        private final static String END_LINE = "\r\n";
        private Context context;
        private OnTaskCompleted listener;
        private ProgressDialog progressDialog;
        private boolean withImg;
        /**
         * This is created only once the response stream is open, so an IOException before that
         * leaves it null.
         */
        private StringBuilder result;

        public InputAsync(Context context, OnTaskCompleted listener, boolean withImg) {
            this.context = context;
            this.listener = listener;
            this.withImg = withImg;
        }

        protected String uploadForm(Object... params) {
            try {
                URL url = new URL((String) params[7]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                DataOutputStream writer = new DataOutputStream(connection.getOutputStream());

                writeFormField(writer, "categoryId", (String) params[1]);
                writeFormField(writer, "sid", (String) params[0]);
                writeFormField(writer, "token", EncryptUtil.encryptMD5("sdg" + params[0] + "sdg"));
                // String equality with the constant picks the form: a message post adds topicId,
                // msg and anon, and any other URL adds only topic.
                if (params[7].equals(MSG_INPUT)) {
                    writeFormField(writer, "topicId", (String) params[2]);
                    writeFormField(writer, "msg", (String) params[3]);
                    // The cast to boolean unboxes, so index 5 must hold a non-null Boolean for
                    // message posts.
                    writeFormField(writer, "anon", (boolean) params[5] ? "1" : "0");
                } else {
                    writeFormField(writer, "topic", (String) params[6]);
                }
                if (withImg) {
                    writer.writeBytes(HYPHENS + BOUNDARY + END_LINE);
                    writer.writeBytes("Content-Disposition: form-data; name=\"img\"; filename=\"img\"" + END_LINE);
                    writer.writeBytes("Content-Type: image/jpeg" + END_LINE);
                    writer.writeBytes(END_LINE);
                    // openFileInput reads from the app's private files directory, so index 4 is a
                    // bare file name and not a path.
                    InputStream is = context.openFileInput((String) params[4]);
                    int bytesAvailable = is.available();
                    byte[] buffer = new byte[bytesAvailable];
                    int bytesRead = is.read(buffer, 0, bytesAvailable);
                    // Copies in chunks sized by available(); once that reports 0, read asks for
                    // zero bytes, returns 0 and the loop stops.
                    while (bytesRead > 0) {
                        writer.write(buffer, 0, bytesAvailable);
                        bytesAvailable = is.available();
                        bytesRead = is.read(buffer, 0, bytesAvailable);
                    }
                    is.close();
                    writer.writeBytes(END_LINE);
                    // The flag field follows the file part, so a request with an image carries
                    // both the img part and withImg=1.
                    writeFormField(writer, "withImg", "1");
                } else {
                    writeFormField(writer, "withImg", "0");
                }

                // The closing delimiter --*****-- ends the multipart body.
                writer.writeBytes(HYPHENS + BOUNDARY + HYPHENS + END_LINE);
                writer.flush();
                writer.close();
                // getOutputStream already opened the connection, so this connect call does
                // nothing; getInputStream then waits for the reply.
                connection.connect();
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                result = new StringBuilder();
                String line;

                // readLine drops line breaks, so a reply of several lines reaches the listener
                // joined into one string.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result == null ? "" : result.toString(); // "": the post failed
        }

        /**
         * writeBytes keeps only the low byte of each char, so names and headers must be ASCII; the
         * value is encoded as UTF-8 and can hold any text.
         */
        protected void writeFormField(DataOutputStream writer, String name, String value) throws IOException {
            writer.writeBytes(HYPHENS + BOUNDARY + END_LINE);
            writer.writeBytes("Content-Disposition: form-data; name=\"" + name + "\";" + END_LINE);
            writer.writeBytes("Content-Type: text/plain; charset=UTF-8" + END_LINE);
            writer.writeBytes(END_LINE);
            writer.write(value.getBytes("UTF-8"));
            writer.writeBytes(END_LINE);
        }

        protected void deliverResult(String data) {
            super.onPostExecute(data);
            if (withImg) {
                // The dialog exists only when withImg was set in onPreExecute, so the same test
                // guards the dismiss.
                progressDialog.dismiss();
            }
            if (listener != null) // WearableAPIService's reply passes none
                listener.onTaskCompleted(data);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // This runs on a worker thread, and the returned String is handed to onPostExecute on
            // the main thread.
            return uploadForm(params);
        }

        @Override
        protected void onPostExecute(Object data) {
            deliverResult((String) data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (withImg) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("Uploading Image");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(true);
                // Null formats hide the number and percent labels, leaving only the indeterminate
                // bar, since no progress is reported.
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressPercentFormat(null);
                progressDialog.show();
            }
        }

    }
}
