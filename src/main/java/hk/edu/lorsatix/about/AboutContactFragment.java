/*
 * Shows the school's contact page and wires each of its buttons to an action. The address button
 * opens a map app at fixed coordinates. The two phone buttons show call dialogs for fixed numbers,
 * and the two email buttons start an email to fixed addresses. The office-hours button shows a
 * plain dialog built from string resources. Every handler calls getActivity() when it is clicked,
 * so the fragment must still be attached at that point.
 */
package hk.edu.lorsatix.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;

import java.util.Locale;

/**
 * Implementation of App Contact page
 *
 * @see android.support.v4.app.Fragment
 */
public class AboutContactFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The activity's inflater is used rather than the one passed in; getActivity() is non-null
        // while onCreateView runs.
        LayoutInflater localInflater = getActivity().getLayoutInflater();
        View rootView = localInflater.inflate(R.layout.frag_contact, container, false);
        Button address = (Button) rootView.findViewById(R.id.contact_address);
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.ENGLISH makes %f always use a period as the decimal mark, giving
                // "geo:22.323604,114.174149?z=18". A locale that uses a comma would split the
                // numbers into the wrong coordinates.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        String.format(Locale.ENGLISH, "geo:%f,%f?z=18", 22.323604, 114.174149)));
                // The geo: URI is handed to whichever installed app handles map locations.
                startActivity(intent);
            }
        });
        rootView.findViewById(R.id.contact_phone_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Util builds the dialog and this handler only shows it; the second phone button
                // follows the same pattern with its own number.
                Util.getCallDialog(getActivity(), "20000001").show();
            }
        });
        rootView.findViewById(R.id.contact_phone_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.getCallDialog(getActivity(), "20000002").show();
            }
        });
        rootView.findViewById(R.id.contact_hm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is handed to Util, which starts the email.
                Util.sendEmail(getActivity(), "head@school.example");
            }
        });
        rootView.findViewById(R.id.contact_enq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.sendEmail(getActivity(), "enquiry@school.example");
            }
        });
        rootView.findViewById(R.id.contact_hours).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog has no buttons, so it closes only by back or an outside tap.
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.about_gate)).setMessage(getString(R.string.about_gate_detail)).show();
            }
        });
        return rootView;
    }
}
