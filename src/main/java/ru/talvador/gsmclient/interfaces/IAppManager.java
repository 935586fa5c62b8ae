/*
 * Operations a bound activity can call on the messaging service: polling, network status and
 * shutdown.
 */
package ru.talvador.gsmclient.interfaces;

import android.net.NetworkInfo;

public interface IAppManager {
    public void readNewMessages();
    public boolean isNetworkConnected();
    public NetworkInfo getNetworkInfo();
    public String getNetworkTypeName();
    public void exit();
}
