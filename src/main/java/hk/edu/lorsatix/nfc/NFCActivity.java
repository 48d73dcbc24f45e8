/*
 * Logs a user in when they tap a student card. onCreate shows NFCFragment as a prompt only if an
 * enabled NFC adapter exists. A tech-discovered intent reaches onResume through onNewIntent and
 * setIntent. onResume then reads the tag ID and saves it to preferences. Next it fetches the
 * card-to-student map with CardJSONHandler and, if the card is known, logs in through LoginHandler
 * with that student's ID. Each lookup outcome finishes the activity with a success or failure
 * toast. Success also refreshes the timetable widget and opens MainActivity.
 */
package hk.edu.lorsatix.nfc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.appwidget.TimetableProvider;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.settings.login.LoginHandler;

import java.util.Map;

public class NFCActivity extends AppCompatActivity {
  private NFCFragment nfcFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_frag_no_toolbar);

    // If the adapter is missing or switched off, no prompt is shown and onCreate does not finish
    // the activity.
    NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
    NfcAdapter mNfcAdapter = nfcManager.getDefaultAdapter();

    if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
      nfcFragment = new NFCFragment();
      nfcFragment.show(getSupportFragmentManager(), "dialog");
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes the new NFC intent the one that onResume reads. Without it, getIntent would
    // still return the intent that first launched the activity.
    setIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Intent deepIntent = getIntent();
    // Only tech-discovered intents start a lookup. Any other launch action leaves the prompt
    // waiting for a card.
    if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(deepIntent.getAction())) {
      NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
      NfcAdapter adapter = manager.getDefaultAdapter();
      if (adapter != null && adapter.isEnabled()) {
        // nfcFragment is null when onCreate found no usable adapter, hence the check before
        // switching the prompt to loading mode.
        if (nfcFragment != null) {
          nfcFragment.loadingMode();
        }
        Tag tag = deepIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // The tag's ID bytes are turned into hex, passed through nfcCardIDParse, and then
        // lowercased to match the lowercased keys built by CardJSONHandler.
        final String srcCard = SettingsUtil.nfcCardIDParse(Util.bytesToHex(tag.getId())).toLowerCase();
        SharedPreferences sp = SettingsUtil.getSharedPreference(this);
        // The scanned card is saved under "eclass.stucard" before the lookup, whether or not the
        // card turns out to be known.
        sp.edit().putString("eclass.stucard", srcCard).apply();
        new CardJSONHandler(
            new Handler.DoneListener<Map<String, String>>() {
              @Override
              public void doneHandling(Map<String, String> datas) {
                // A card missing from the map takes the failure branch below, with no login
                // attempt.
                if (datas.containsKey(srcCard)) {
                  String id = datas.get(srcCard);
                  // The student ID is converted with getStudentIdAsDbs before being handed to
                  // LoginHandler, together with the fixed empty string and flags.
                  new LoginHandler(NFCActivity.this, SettingsUtil.getStudentIdAsDbs(id), "", true, false,
                      new Handler.DoneListener<String>() {
                        @Override
                        public void doneHandling(String id) {
                          // After a successful login, the widget is refreshed, the prompt is
                          // dismissed and this activity finishes. Only then is MainActivity
                          // started from it.
                          SettingsUtil.refreshWidget(NFCActivity.this, TimetableProvider.class, AppController.getInstance());
                          nfcFragment.dismiss();
                          finish();
                          Toast.makeText(NFCActivity.this, NFCActivity.this.getResources().getString(R.string.nfc_done), Toast.LENGTH_SHORT).show();
                          startActivity(new Intent(NFCActivity.this, MainActivity.class));
                        }
                      }, new Handler.FailListener() {
                        @Override
                        public void failHandling() {
                          nfcFragment.dismiss();
                          finish();
                          Toast.makeText(NFCActivity.this, NFCActivity.this.getResources().getString(R.string.nfc_fail), Toast.LENGTH_SHORT).show();
                        }
                      }
                  );
                } else {
                  if (nfcFragment != null) {
                    nfcFragment.dismiss();
                  }
                  finish();
                  Toast.makeText(NFCActivity.this, NFCActivity.this.getResources().getString(R.string.nfc_fail), Toast.LENGTH_SHORT).show();
                }
              }
            }
        );
      }
    }
  }
}
