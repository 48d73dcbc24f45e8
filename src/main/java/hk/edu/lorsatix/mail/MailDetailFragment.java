/*
 * Renders one mail as a header row over a web view: subject, date and sender name on top, the HTML
 * body below. The mail comes from the arguments under MailDetailActivity.EXTRA_MAIL_DATA, so the
 * fragment must be created with that bundle, as the pager adapter does.
 */
package hk.edu.lorsatix.mail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.tools.ListItemRecycler;

public class MailDetailFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final NewMail mail = getArguments().getParcelable(MailDetailActivity.EXTRA_MAIL_DATA);

        View rootView = inflater.inflate(R.layout.frag_web, container, false);
        // The list-row layout is reused as a header; it is inflated without attaching and later
        // added to view_header by hand.
        View headerView = inflater.inflate(R.layout.recycler_list_item, container, false);
        ListItemRecycler ilrHeader = new ListItemRecycler(headerView);

        ilrHeader.switchMode(ListItemRecycler.MODE_NORMAL_TIME);
        ilrHeader.setTitleText(mail.getSubject());
        // A detail header allows up to three subject lines.
        ilrHeader.setTitleTextMaxLines(3);

        ilrHeader.setTimeText(mail.getSimpleDateString());

        ilrHeader.setSubtitleText(getString(R.string.mail_from) + mail.getSender());

        ilrHeader.getSubtitleText().setClickable(true);
        // The subtitle shows only the sender's name; tapping it shows the full address in a
        // dialog.
        ilrHeader.getSubtitleText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setMessage(mail.getSenderAddress());
                AlertDialog ad = adb.create();
                ad.show();
            }
        });

        ilrHeader.getContentIcon().setVisibility(View.GONE);

        LinearLayout layout = ((LinearLayout) rootView.findViewById(R.id.view_header));
        layout.addView(headerView);


        WebView webView = (WebView) rootView.findViewById(R.id.view_web);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // The body is loaded as HTML with no base URL, and UTF-8 is given both in the MIME type
        // and as the encoding so non-ASCII text decodes correctly.
        webView.loadDataWithBaseURL(null, mail.getContent(), "text/html; charset=utf-8", "UTF-8", null);

        return rootView;
    }
}
