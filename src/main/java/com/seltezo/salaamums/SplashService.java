/*
 * Polls the server in the background and turns its messages into system notifications.
 * onHandleIntent runs on the IntentService worker thread and reads the numeric user ID that
 * BrowserApp stored in uidset; without a parseable ID it posts a login notification that opens
 * BrowserApp, and stops. With an ID, it polls that user's inbox every five seconds for 1001
 * rounds. Each reply that starts with mnc is split on pipes and posted as a notification whose tap
 * opens NotificationBrowser with the message id. uniqueid supplies both notification IDs and
 * PendingIntent request codes, and mp holds the last sound so it can be released before the next
 * one plays.
 */
package com.seltezo.salaamums;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class SplashService extends IntentService {
    /**
     * CheckNotifs advances this every round and each post advances it again, so successive
     * notifications get new IDs instead of replacing one another.
     */
    private int uniqueid=87722;   // notification  //unique id
    String myurl="http://notify.vendor.example/";    // notification inbox
    int uid=0;   // user ID
    MediaPlayer mp;   // the last notification's sound

   


    public SplashService() {
        super("SplashService");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
   @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        SharedPreferences sharedPref = this.getSharedPreferences("uidset", MODE_PRIVATE);
        try {
            // An empty string, as before any login, fails parseInt and takes the login branch.
            uid = Integer.parseInt(sharedPref.getString("uid", ""));
        }catch(Exception e){
            ShowLoginPopUp("Login Required", "Login to Your account to Get Notifications",  "UMS Login Required");   // Show This notification
            return;   // do nothing more
        }

        CheckNotifs();

    }





    public void CheckNotifs(){
        // i runs from 0 to 1000 inclusive: 1001 requests at least five seconds apart, so one
        // intent keeps the worker busy for over 83 minutes.
        for(int i=0;i<=1000;i++){
            // The offset accumulates across rounds; after rounds 0, 1 and 2 it is 87722+0+1+2 =
            // 87725, before any increments made by posting.
            uniqueid += i;
            // For example, uid 1234 gives myurl followed by Notifications/Get_Noti/1234.
            String fullurl= myurl+"Notifications/Get_Noti/"+uid;
            String datafromWeb=readfromurl(fullurl);
            // Only replies beginning with mnc count as messages; the error text from readfromurl
            // never starts that way, so it is skipped.
            if(datafromWeb!="" && datafromWeb.startsWith("mnc")){
                // The expected shape is mnc|id|title|message, so mnc|7|Hi|Text gives id 7, title
                // Hi and message Text; a reply with fewer than four fields throws out of this
                // loop.
                String[] st = datafromWeb.split("\\|", -1);   // keeps empty fields
                String id = st[1];
                String title = st[2];
                String message = st[3];
                
                // The title is also used as the ticker text.
                ShowPopUp(title, message, title,id);
            }
            try {
                Thread.sleep(5000);   // 5 seconds
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Joins every line without separators; a failed open yields text starting with IO Exception
     * instead of an exception, which the mnc prefix check in CheckNotifs filters out.
     */
    public String readfromurl(String myurl){

        URL url = null;
        BufferedReader in = null;

        String data="";
        try {
            url = new URL(myurl);
        } catch (MalformedURLException e) {
            data=data+"MalformedURLException "+e.toString();
        }

        try {
            in = new BufferedReader(new InputStreamReader(url.openStream()));
        } catch (IOException e) {
            data=data+"IO Exception "+e.toString();
            e.printStackTrace();
        }
        String inputLine;

        // the stream is missing when opening it failed
        if (in != null) {
            try {
                while ((inputLine = in.readLine()) != null)
                    data=data+inputLine;
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Posts one message notification; tapping it starts NotificationBrowser in a new task with
     * noti_id as an extra.
     */
    public void ShowPopUp(final String title, final String content, final String ticker, final String noti_id){
        try {
            Intent showTaskIntent = new Intent(getApplicationContext(), SplashActivity.class);
            showTaskIntent.setAction(Intent.ACTION_MAIN);
            showTaskIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            showTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent.getActivity(getApplicationContext(), 0, showTaskIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder notification = new Notification.Builder(getApplicationContext());

            notification.setSmallIcon(R.drawable.appicon);
            notification.setTicker(ticker);  // Ticker
            notification.setWhen(System.currentTimeMillis());    // show Current Time ; ok
            notification.setContentTitle(title);    // Notification Title
            notification.setContentText(content);   // Notification Info /
            notification.setSmallIcon(R.drawable.appicon);
            notification.setDefaults(Notification.DEFAULT_VIBRATE); // <-- Vibrate handset
            notification.setVibrate(new long[]{1000, 1000});        // <--Vibrate : Pattern-Milliseconds

            Intent open_browser_activity_Intent = new Intent( this, NotificationBrowser.class);    // <--- Start Activity at Click -> Notification

           open_browser_activity_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            open_browser_activity_Intent.putExtra("noti_id",noti_id); // send the ID of the Notification to be read via the intent.
            PendingIntent pending_browser_activity_intent =
                    PendingIntent.getActivities(this, uniqueid, new Intent[]{open_browser_activity_Intent},   // <--- Start Activity at Click -> Notification ; its own request code keeps its own noti_id
                            PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(pending_browser_activity_intent);
            if (mp != null) mp.release();   // the previous notification's sound has played
            // Plays the bundled light sound each time a message arrives.
            mp = MediaPlayer.create(SplashService.this, R.raw.light);mp.start();  // sound on receive
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // RUN THIS CODE ONLY 16
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Notification.Builder.build needs API 16, hence the guard; on older devices
                // nothing is posted, but the sound still plays.
                nm.notify(uniqueid, notification.build());
            }
            // Advancing the ID after each post gives the next message its own ID and request code,
            // so each noti_id extra stays distinct.
            uniqueid++;
        }catch(Exception e){
            // Failures are only logged, so one bad message does not stop the polling loop.
            Log.i("MNC ERROR ::: ",e.getMessage());
        }
    }



    /**
     * Posts the login reminder; its tap opens BrowserApp, where loading a page whose title is the
     * user's ID stores what this service needs.
     */
    public void ShowLoginPopUp(final String title, final String content, final String ticker){
        try {
            Intent showTaskIntent = new Intent(getApplicationContext(), SplashActivity.class);
            showTaskIntent.setAction(Intent.ACTION_MAIN);
            showTaskIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            showTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent.getActivity(getApplicationContext(), 0, showTaskIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder notification = new Notification.Builder(getApplicationContext());
            notification.setSmallIcon(R.drawable.appicon);
            notification.setTicker(ticker);  // Ticker
            notification.setWhen(System.currentTimeMillis());    // show Current Time ; ok
            notification.setContentTitle(title);    // Notification Title
            notification.setContentText(content);   // Notification Info
            notification.setSmallIcon(R.drawable.appicon);
            notification.setDefaults(Notification.DEFAULT_VIBRATE); // <-- Vibrate handset
            notification.setVibrate(new long[]{1000, 1000});        // <--Vibrate : Pattern-Milliseconds
            Intent open_browser_activity_Intent = new Intent( this, BrowserApp.class);    // <--- Start Activity at Click -> Notification

            PendingIntent pending_browser_activity_intent =
                    PendingIntent.getActivities(this, 0, new Intent[]{open_browser_activity_Intent}, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(pending_browser_activity_intent);
            MediaPlayer mp = MediaPlayer.create(SplashService.this, R.raw.light);mp.start();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                nm.notify(uniqueid, notification.build());
            }
            uniqueid++;
        }catch(Exception e){
            Log.i("MNC ERROR ::: ",e.getMessage());
        }
    }






}
