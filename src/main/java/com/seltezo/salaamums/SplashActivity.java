/*
 * Shows the startup screen: it checks for an app update, displays the stored user ID, starts the
 * notification-polling SplashService and moves on after three seconds. onCreate fetches a version
 * number from updateurl on a worker thread and joins it, so the main thread waits for the read.
 * Any result that does not parse as a double, including the error text readfromurl returns on
 * failure, sets the latest version to 0.0. A delayed thread then opens VersionUpdater when the
 * installed versionCode is lower than the fetched one, opens BrowserApp otherwise, and finishes
 * this activity.
 */
package com.seltezo.salaamums;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class SplashActivity extends Activity
{
    NotificationCompat.Builder notification;
    private Context context;
    private RemoteViews remoteViews;
    private NotificationManager notificationManager;
    private int notification_id;
    private NotificationCompat.Builder builder;

    /**
     * Compared with the fetched value: against a fetched 2.1 this opens VersionUpdater, while
     * against 2.0 or the 0.0 failure value it opens BrowserApp.
     */
    double versionCode = 2.0;         // Current Version Code
   /**
    * onCreate always overwrites this before the comparison, either with the parsed value or with
    * 0.0, so the initial 1000 is never compared.
    */
   double Latest_Version_Online = 1000;      // Get This Version Code from remote server url
    String updateurl="http://vendor.example/Versions/App?name=salaamums";
    
    /**
     * shownoti uses this as the notification ID and bumps it after each post, so test
     * notifications stack instead of replacing each other.
     */
    private int uniqueid=87722;
    String datafromWeb="NA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        notification = new NotificationCompat.Builder(this);
        notification.setAutoCancel(true);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get("https://www.google.com", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started               
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is 200
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
            }         

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });

        try{
        // get the app version number from the web ; check for update !
            Thread reader = new Thread() { @Override public void run() { datafromWeb=readfromurl(updateurl); } };   // Android refuses network reads on the main thread
            reader.start();
            // join holds the main thread until the read ends, so datafromWeb is complete before it
            // is parsed; without it, parsing would see the initial NA.
            reader.join();
            // A body such as 2.5 parses; error text such as IO Exception followed by details
            // throws NumberFormatException and falls into the catch.
            Latest_Version_Online = Double.parseDouble(datafromWeb);
        }catch(Exception mm){
            // no Network !
            Latest_Version_Online=0.0;
        }




        TextView tx = findViewById(R.id.txtversion);
        // After a failed check this reads, for example, v 2.0 / 0.0.
        tx.setText("UMS Mobile App v " + versionCode + " / " + Latest_Version_Online);

        // display User ID
        SharedPreferences sharedPref = getSharedPreferences("uidset", MODE_PRIVATE);
        TextView txuid = findViewById(R.id.txtuid);
        // This stays empty until BrowserApp has stored an ID taken from a page title.
        txuid.setText("" + sharedPref.getString("uid", ""));

        Intent intent = new Intent(SplashActivity.this, SplashService.class);
        // SplashService does its work on its own worker thread, so polling carries on after this
        // activity finishes.
        startService(intent);

        Thread thr = new Thread() {
            @Override
            public void run() {
                try {
                    // Sleeping on a separate thread keeps the splash screen responsive during the
                    // three-second delay.
                    sleep(3000);
                    if (versionCode < Latest_Version_Online) {
                        Intent intent = new Intent(getApplicationContext(), VersionUpdater.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), BrowserApp.class);
                        startActivity(intent);
                    }
                    finish();
                } catch (Exception e) {
                }
            }
        };
        thr.start();

    }

   
    /**
     * Posts a sample notification whose tap opens BrowserApp; request code 0 with
     * FLAG_UPDATE_CURRENT means all of these share a single PendingIntent.
     */
    public void shownoti(View v) {   // test notification btn click
        Toast.makeText(this,"Problem Could not Connect to The Server e(x45)",Toast.LENGTH_LONG).show();
        notification.setTicker("this is Sample Ticker "+uniqueid);
        notification.setWhen(System.currentTimeMillis());
        notification.setContentTitle("This is My Title "+uniqueid);
        notification.setContentText("This is The Main Body "+uniqueid);
        notification.setSmallIcon(R.drawable.siu_logo)   ;
        notification.setDefaults(Notification.DEFAULT_VIBRATE);

        notification.setVibrate(new long[] {1000,1000});        
        Intent open_browser_activity_Intent = new Intent( this, BrowserApp.class );
        PendingIntent pending_browser_activity_intent =
                PendingIntent.getActivities(this, 0, new Intent[]{open_browser_activity_Intent},
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setContentIntent(pending_browser_activity_intent);
        NotificationManager nm= (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.notify(uniqueid, notification.build());

        uniqueid++;    
    }

    
    /**
     * Returns the whole response as one string with line breaks removed; when opening fails, it
     * returns the exception text instead of throwing, so callers must tell data from errors by
     * content.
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
     * Opens the app's store listing and closes the splash screen.
     */
    public void save(View v){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+"com.seltezo.ums"));
        startActivity(intent);
        finish();

    }


}
