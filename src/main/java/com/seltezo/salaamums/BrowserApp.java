/*
 * Hosts the app's web portal in a single WebView. onCreate builds the server URL and shows a local
 * connecting page whose onload script redirects to that URL, then installs a WebViewClient that
 * keeps navigation inside the view, hands tel: links to the dialer and swaps in a local error page
 * when a load fails. After each page finishes, a short numeric page title is stored as the user ID
 * in the uidset preferences, which SplashActivity and SplashService later read. The server address
 * comes from the ipset preferences written by SettingActivity, which opens from the settings
 * button or the options menu, and Back walks the WebView history before exiting.
 */
package com.seltezo.salaamums;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class BrowserApp extends Activity {
    int con=0;
    ProgressDialog  webload;
    /**
     * Default portal address, used only while no server address has been saved in the ipset
     * preferences.
     */
    String myurl="http://portal.vendor.example/";        // mobile app setting Main Web Url

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mnc_browser_activity);
        webload = new ProgressDialog(this);

        try {
            con=1;   //assume already conntected

         WebView wv1 = findViewById(R.id.webView);
            final WebSettings webSetting = wv1.getSettings();
            webSetting.setBuiltInZoomControls(false);
            webSetting.setJavaScriptEnabled(true);
        }catch(Exception e){  Toast.makeText(this,e.getMessage().toString(),Toast.LENGTH_LONG).show();}

        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);   // null where the device has no such network
        if ( (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
                || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) ) {

                   } else {
            // device is not connected
        }

        String ip = getSharedPreferences("ipset", MODE_PRIVATE).getString("ip", "");   // server address saved in Settings
        if (ip.length() > 0) myurl = "http://" + ip + "/";

           final WebView webview = findViewById(R.id.webView);
        WebSettings webSetting = webview.getSettings();
            webSetting.setBuiltInZoomControls(false);
            webSetting.setJavaScriptEnabled(true);
           
           // first print a Loading message ...
            webview.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
            webview.setScrollbarFadingEnabled(false);
            // The onload handler of this placeholder page sends the view to myurl, so the user
            // sees a connecting screen until the portal answers.
            String summary = "<html><body  onload='myFunction()' style='background-color:#0095F9;color:#fff;border-bottom:1px solid #fff;'><br><Br> <br> <br> <br> <br> <br> <br>  <center><h2> Connecting.... </h2> </h3><hr></b></body>" +
                    "    <script type='text/javascript'>   alert(77);   function myFunction(){ window.location.href='" + myurl + "'; }  </script></html>";
            webview.loadData(summary, "text/html; charset=utf-8", "utf-8");
            webview.reload();

        
            // Every navigation, including the redirect out of the loading page, passes through
            // this client.
            webview.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // tel: links open the dialer pre-filled with the number instead of loading in
                    // the view; returning true tells the WebView the URL was handled.
                    if (url.startsWith("tel:")) {   
                        //for calls
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        view.reload();
                        return true;
                    } else {
                        // Any other URL loads into this same WebView, so links never leave the app
                        // for an external browser.
                        webview.loadUrl(url);
                    }
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                // Treats the page title as the user ID when it has at most ten characters and
                // Integer.parseInt accepts it: a title of 1234 is saved under uid in uidset, while
                // Home or a ten-digit number above 2147483647 fails parsing and is skipped.
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The outer catch also absorbs a null title, which would throw on length().
                    try{
                        webload.dismiss();
                        String pagetitle=view.getTitle();
                        // read the User ID from the page Title
                        if(pagetitle.length()<=10){
                            try{
                                Integer.parseInt(pagetitle);
                                SharedPreferences sharedPref = getSharedPreferences("uidset", MODE_PRIVATE);
                                SharedPreferences.Editor e = sharedPref.edit();
                                e.putString("uid", pagetitle);
                                // commit writes the value synchronously and returns only once it
                                // is stored.
                                e.commit();
                            }catch(NumberFormatException NFE){

                            }
                        }
                    }catch(Exception e){
                        
                    }
                }



                // When a load fails, the view is replaced by a local page asking the user to
                // connect and restart; nothing here retries the load.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    view.getSettings().setDefaultTextEncodingName("utf-8");
                    view.loadData("kkkkkk", "text/html; charset=utf-8", null);
                    String summary = "<html><body  style='background-color:#0095F9;color:#fff;border-bottom:1px solid #fff;'><br><Br> <br> <h1> Network Problem ..! </h1></b> App could not connect to the Server .<hr> Please Connect to a <b>Network</b> and Restart the Application. <br> <br> </div> <br>  <hr> For support : <a href='www.vendor.example' style='color:#fff'>www.vendor.example/ums </a> </div></body></html>";
                    view.loadData(summary, "text/html; charset=utf-8", "utf-8");
                }
            });
    }


    /**
     * Opens SettingActivity; the options menu also calls it, passing null, because the view
     * argument is never read.
     */
    public void btnOnClick(View v) {     // settings btn click event;
        Intent i =new  Intent(BrowserApp.this, SettingActivity.class);
        startActivity(i);

    }

    public void go(){
         return;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        WebView webview = findViewById(R.id.webView);
        // Back steps through WebView history while any remains; on the first page it finishes the
        // activity and ends the process with System.exit, and returning true keeps the default
        // back handling from running.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webview.canGoBack())  webview.goBack();
                    else{ finish(); System.exit(0); }
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_browser_app, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            btnOnClick(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public static class CheckNetwork {

        private final String TAG = CheckNetwork.class.getSimpleName();

        /**
         * Returns true only when an active network exists and reports itself connected; no active
         * network gives false.
         */
        public static boolean isInternetAvailable(Context context) {
            NetworkInfo info = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();

            if (info == null) {
                return false;
            } else {
                if(info.isConnected()) {
                    return true;
                }else {
                    return false;
                }

            }
        }
    }

}
