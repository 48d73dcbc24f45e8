/*
 * Re-registers for push in the background, through PushUtil with the application context, whenever
 * the instance ID token is refreshed.
 */
package hk.edu.lorsatix.push;

import com.google.android.gms.iid.InstanceIDListenerService;

import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.PushUtil;

public class PushInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        PushUtil.registerInBackground(getApplicationContext());
    }
}
