/*
 * Fetches an InstanceID token for the sender id in the app resources, with scope "GCM", and saves
 * it under "token" through MyUtils.settingsEditor. Any failure is only logged, and the stored
 * token then stays as it was.
 */
package ru.talvador.gsmclient.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import ru.talvador.gsmclient.R;
import ru.talvador.gsmclient.communication.MyUtils;

public class MyRegistrationIntentService extends IntentService {

  public MyRegistrationIntentService() {
    super("Registration Intent Service");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    InstanceID instanceID = InstanceID.getInstance(this);
    try {
      // getToken may block on the network, and that is allowed here because onHandleIntent runs on
      // the IntentService worker thread.
      String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
          "GCM", null);
      Log.i( "push", "GCM Registration Token received");

      MyUtils.settingsEditor.putString("token", token);
      MyUtils.settingsEditor.commit();
      
    } catch (Exception e) {
      Log.e("push", "failed", e);
    }
  }

}
