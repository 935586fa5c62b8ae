/*
 * A bound Android service that polls the server for new messages every 15 seconds and stores them
 * locally. Each Timer tick calls readNewMessages, which starts one worker thread to request
 * "get_messages" and save the result through LocalStorageHandler. When new rows were stored, it
 * broadcasts list-update intents and either plays a sound (app in the foreground) or posts one
 * notification per message. Activities bind to it and get it as IAppManager through IMBinder; exit
 * and onDestroy stop the timer.
 */
package ru.talvador.gsmclient.services;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvador.gsmclient.Messaging;
import ru.talvador.gsmclient.R;
import ru.talvador.gsmclient.communication.MessageReader;
import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.interfaces.IAppManager;
import ru.talvador.gsmclient.tools.LocalStorageHandler;

public class IMService extends Service implements IAppManager {

    /**
     * Milliseconds, used both as the first delay and as the repeat period, so the first poll runs
     * 15 s after onCreate.
     */
    private final int UPDATE_TIME_PERIOD = 15000;
    private final IBinder mBinder = new IMBinder();
    
    private Timer timer;
    /**
     * Set under the monitor and cleared by the worker thread; volatile so the next tick sees the
     * cleared value.
     */
    private volatile boolean reading = false;
    private NotificationManager mNM;
    private LocalStorageHandler localstoragehandler;
    /**
     * Stays null until onCreate runs, and the network methods below read it.
     */
    public ConnectivityManager conManager = null;
    
    /**
     * Intent action names for broadcasts; this class itself sends only FRIEND_LIST_UPDATED and
     * MESSAGE_LIST_UPDATED.
     */
    public static final String BALANCE = "Take BALANCE";
    public static final String LOGOUT = "Take LOGOUT";
    public static final String IMPORT_CONTACTS = "Take Contact List";
    public static final String MESSAGE_LIST_UPDATED = "Take Message List";
    public static final String FRIEND_LIST_UPDATED = "Take Friend List";
    public static final String NEW_PASSWORD_READED_FROM_SMS = "Take New Password";

    /*
     *  for communication with activity
     */
    public class IMBinder extends Binder {
        public IAppManager getService() {
            return IMService.this;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Settings are restored before the timer starts, because the polling path reads
        // MyUtils.settings and writes through MyUtils.settingsEditor.
        MyUtils.restoreSettingsContext(this);
        localstoragehandler = new LocalStorageHandler(this);
        conManager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        
        // endless periodical reading of new messages from the server
        timer = new Timer();
        // The TimerTask runs on the Timer's own thread, and each call to readNewMessages starts
        // one more thread for the network request.
        timer.schedule(new TimerTask() {
            public void run() {
                readNewMessages();
            }

        }, UPDATE_TIME_PERIOD, UPDATE_TIME_PERIOD);
    }

    /**
     * If the previous fetch is still running, the call returns at once, so at most one fetch
     * thread exists; the flag stays set until that thread finishes.
     */
    public synchronized void readNewMessages() {
        if (reading == true)
            return;
        reading = true;

        Thread thread = new Thread() {

            public void run() {
                try {
                    Log.d("service", "time scheduling");
                    JSONObject result = MessageReader
                            .requestCMD("get_messages");
                    // Only a result accepted by MyUtils.notError that also contains a "messages"
                    // array is saved.
                    if (MyUtils.notError(result)) {
                        if (result.has("messages")) {
                            long countNewmessages = localstoragehandler
                                    .saveMessagesToDataBase(result
                                            .getJSONArray("messages"));

                            // The count covers only newly inserted rows, so a poll that returns
                            // only known ids sends no broadcasts and no notification.
                            if (countNewmessages > 0) {
                                Intent intent = new Intent(FRIEND_LIST_UPDATED);
                                sendBroadcast(intent);

                                Intent mintent = new Intent(
                                        MESSAGE_LIST_UPDATED);
                                sendBroadcast(mintent);

                                // The whole array from the server is passed on, including entries
                                // that were already stored.
                                fireNotification(result
                                        .getJSONArray("messages"));
                            }
                        }
                        Log.d("foreground", String.valueOf(isForeground()));

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared after the try/catch, so a failed request or parse still lets later polls
                // run.
                reading = false;
            }

        };
        thread.start();
    }

    /**
     * Only messages whose "to" equals "+" plus the saved login count. In the foreground the sound
     * plays at most once per call; otherwise each matching message gets its own notification. A
     * malformed entry is skipped without stopping the loop.
     */
    public void fireNotification(JSONArray messages) {
        boolean foreground = isForeground();
        boolean alreadyPlay = false;
        for (int i = 0; i < messages.length(); i++) {
            try {
                JSONObject json = messages.getJSONObject(i);

                if (json.getString("to").equals(
                        "+" + MyUtils.settings.getString("login", ""))) {
                    if (foreground) {
                        if (alreadyPlay == false) {
                            alreadyPlay = true;
                            playIncomingMessageSound();
                        }
                    } else {
                        showNotification(json.getString("from"),
                                json.getString("message"));
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Blocks on get() until the AsyncTask finishes; any exception there yields false. It is called
     * from the fetch thread.
     */
    public boolean isForeground() {
        boolean res = false;
        try {
            res = new ForegroundCheckTask().execute(this).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        /**
         * True only if a running process named after this package has IMPORTANCE_FOREGROUND; a
         * null process list counts as background.
         */
        private boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                    .getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Each call creates its own player, which the completion listener releases. If
     * MediaPlayer.create returns null, the exception is caught and only logged.
     */
    public void playIncomingMessageSound() {
        try {
            MediaPlayer mp = MediaPlayer.create(this, R.raw.app5);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showNotification(String username, String msg) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(
                localstoragehandler.getContactName(username)).setContentText(msg);
        Intent i = new Intent(this, Messaging.class);
        i.putExtra("from", username);
        i.putExtra("message", msg);

        // The request code is the notification id, so each stacked notification keeps its own
        // PendingIntent. FLAG_CANCEL_CURRENT only replaces the one of a notification replaced below.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (username + msg).hashCode(), i,
                PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        // Builds the sound URI from the package name and the raw resource id of the same sound
        // that playIncomingMessageSound uses.
        mBuilder.setSound(Uri.parse("android.resource://"
                + getApplicationContext().getPackageName() + "/" + R.raw.app5));
        // The id is the hash of sender plus text, so a repeat of the same text from the same
        // sender replaces its notification, and different messages stack.
        mNM.notify((username + msg).hashCode(), mBuilder.build());
    }

    @Override
    public boolean isNetworkConnected() {
        NetworkInfo netInfo = conManager.getActiveNetworkInfo();
        // A connection that is still being set up also counts as connected.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        return conManager.getActiveNetworkInfo();
    }

    @Override
    public String getNetworkTypeName() {
        // For example, type "MOBILE" with subtype "LTE" gives "MOBILE/LTE", "WIFI" with an empty
        // subtype gives "WIFI", and no active network or an empty type gives "None".
        NetworkInfo networkInfo = getNetworkInfo();
        String network = null;
        if (networkInfo == null) {
            network = "None";
        } else {
            network = networkInfo.getTypeName();
            String netSubType = networkInfo.getSubtypeName();
            if (network == null || network.length() == 0) {
                network = "None";
            } else if (netSubType != null && netSubType.length() > 0) {
                network += "/" + netSubType;
            }
        }
        return network;
    }
    
    
    @Override
    public void onDestroy() {
            // Stops further ticks; a fetch thread that is already running still completes.
            timer.cancel();
            super.onDestroy();
           
    }
    @Override
    public void exit() {
    	 // The timer is cancelled here and again in onDestroy after stopSelf; a second
    	 // Timer.cancel has no effect.
    	 timer.cancel();
         stopSelf();
    }
}
