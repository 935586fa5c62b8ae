package ru.talvador.gsmclient.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

  /**
   * Called if the InstanceID token is updated; starts the registration
   * service to fetch and store the new token.
   */
  @Override
  public void onTokenRefresh() {
    // The token is fetched and saved under "token" by MyRegistrationIntentService.
    Intent intent = new Intent(this, MyRegistrationIntentService.class);
    startService(intent);
  }
    
}
