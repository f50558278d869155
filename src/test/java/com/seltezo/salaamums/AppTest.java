/*
 * Robolectric tests of the app's screens and its notification service. Whether the vendor server
 * can be reached depends on the JVM's HTTP proxy setting. setUp points it at a free loopback port,
 * so every read fails unless a test calls serve, which starts the VendorServer stub and repoints
 * the proxy at it. The helpers read results through Robolectric shadows: started activities,
 * posted notifications, toasts and the WebView's loaded data.
 */
package com.seltezo.salaamums;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VendorServer server;

    /**
     * Binding port 0 lets the system pick a free port, and the try closes the socket before the
     * test runs, so connections to that port are refused.
     */
    @Before
    public void setUp() throws IOException {
        // the app reaches the vendor's server only through this proxy: a port where nothing listens, or the stand-in
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            proxy(free.getLocalPort());
        }
        // Gives every data source a default MediaInfo, which ShadowMediaPlayer needs before it
        // will prepare a source, so the app's sound can play under test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Stopping the earlier stub first lets one test switch the served version, as the update test
     * does from 3.0 to 2.0; port 0 lets the stub take any free port, which port() reports.
     */
    private void serve(String version, String... notes) throws IOException {
        if (server != null) server.stop();
        server = new VendorServer(0, version, notes);
        proxy(server.port());
    }

    /**
     * The JVM's default ProxySelector reads these properties when an http URL connects; they stay
     * set for later tests in the same JVM, which is why setUp resets them.
     */
    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * commit writes synchronously, so the uid is in place before a screen or the service reads it.
     */
    private void saveUid(String uid) {
        app.getSharedPreferences("uidset", MODE_PRIVATE).edit().putString("uid", uid).commit();
    }

    private SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private BrowserApp browser() {
        return Robolectric.buildActivity(BrowserApp.class).setup().get();
    }

    /** The screen started next; the splash starts its own after 3 s, from its thread. */
    private String nextStarted() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
            Thread.sleep(100);
        }
        throw new AssertionError("no screen started");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * findViewsWithText matches any text containing the label, ignoring case, and the first match
     * is clicked; with no match, get(0) throws.
     */
    private static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String tapOpens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /**
     * Reads loadData content, not loadUrl, so it shows the pages the browser writes itself, such
     * as Connecting and Network Problem.
     */
    private static String loadedPage(Activity browser) {
        return shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadData().data;
    }

    /**
     * With no server reached the version shows as 0.0; the splash still starts SplashService, then
     * BrowserApp, and its own Update button opens the store page.
     */
    @Test
    public void splashOpensTheBrowserWhenTheUpdateServerCantBeReached() throws Exception {
        saveUid("42");
        SplashActivity splash = splash();
        assertEquals("UMS Mobile App v 2.0 / 0.0", text(splash, R.id.txtversion));
        assertEquals("42", text(splash, R.id.txtuid));
        assertEquals(SplashService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(BrowserApp.class.getName(), nextStarted());
        click(splash, "Update");
        assertEquals("market://details?id=com.seltezo.ums", nextStarted());
    }

    /**
     * Served 3.0 against the app's 2.0, the splash starts VersionUpdater; served an equal 2.0, it
     * starts BrowserApp.
     */
    @Test
    public void splashOffersTheUpdateOnlyForANewerVersion() throws Exception {
        serve("3.0");
        ProxySelector system = ProxySelector.getDefault();
        List<Boolean> readOnMainThread = new ArrayList<>();
        ProxySelector.setDefault(new ProxySelector() {   // sees the thread that reads the version: Android refuses the main one
            @Override
            public List<Proxy> select(URI uri) {
                // Records for each proxy lookup whether it runs on the main looper thread, which
                // is the thread that opens the version connection.
                readOnMainThread.add(Looper.getMainLooper().isCurrentThread());
                return system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            assertEquals("UMS Mobile App v 2.0 / 3.0", text(splash(), R.id.txtversion));
        } finally {
            ProxySelector.setDefault(system);
        }
        assertFalse(readOnMainThread.contains(true));
        assertEquals(VersionUpdater.class.getName(), nextStarted());
        serve("2.0");
        splash();
        assertEquals(BrowserApp.class.getName(), nextStarted());
    }

    @Test
    public void updaterOpensTheStorePageAndCloses() throws Exception {
        VersionUpdater updater = Robolectric.buildActivity(VersionUpdater.class).setup().get();
        click(updater, "Update");
        assertEquals("market://details?id=com.seltezo.ums", nextStarted());
        assertTrue(updater.isFinishing());
    }

    /**
     * The button posts one test notification and, with no server reached, shows the e(x45) toast;
     * the splash's own next screen must still start.
     */
    @Test
    public void testNotificationOpensTheBrowser() throws Exception {
        click(splash(), "Test Notification");
        assertEquals("Problem Could not Connect to The Server e(x45)", ShadowToast.getTextOfLatestToast());
        assertEquals(1, notifications().size());
        assertEquals(BrowserApp.class.getName(), tapOpens(notifications().get(0)));
        nextStarted();
    }

    @Test
    public void serviceAsksForALoginWithoutAUserId() {
        // Called on the test thread, so with no uid saved it must post Login Required and return
        // rather than poll.
        Robolectric.buildIntentService(SplashService.class).create().get().onHandleIntent(new Intent());
        Notification login = notifications().get(0);
        assertEquals("Login Required", login.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(BrowserApp.class.getName(), tapOpens(login));
    }

    /** CheckNotifs polls 1001 times, 5 s apart: it runs on a daemon thread. */
    private void poll(String uid) {
        saveUid(uid);
        SplashService service = Robolectric.buildIntentService(SplashService.class).create().get();
        // The thread is never stopped; it keeps polling the current stub for the rest of the run.
        Thread poller = new Thread(() -> service.onHandleIntent(new Intent()));
        poller.setDaemon(true);
        poller.start();
    }

    @Test
    public void servicePostsEachNotificationQueuedForTheUser() throws Exception {
        // The stub gives these ids 1 and 2, in this order, both for user 42.
        serve("2.0", "42|Exam|Room 4 at 10:00", "42||Room 5");   // the second one with an empty title
        poll("42");
        for (int i = 0; i < 100 && notifications().size() < 2; i++) Thread.sleep(100);
        assertEquals(2, notifications().size());
        String[][] expected = {{"Exam", "Room 4 at 10:00", "1"}, {"", "Room 5", "2"}};
        for (Notification posted : notifications()) {
            // Posting order isn't relied on: "Room 5" picks the second row, and any other text
            // picks the first.
            String[] note = expected[posted.extras.getString(Notification.EXTRA_TEXT).equals(expected[1][1]) ? 1 : 0];
            assertEquals(note[0], posted.extras.getString(Notification.EXTRA_TITLE));
            Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
            assertEquals(NotificationBrowser.class.getName(), tap.getComponent().getClassName());
            assertEquals(note[2], tap.getStringExtra("noti_id"));   // each tap opens its own notification
        }
    }

    /**
     * User 7 has nothing queued, so each poll gets an empty body; 1.5 s covers only the first
     * poll, as polls are 5 s apart.
     */
    @Test
    public void servicePostsNothingForAUserWithNothingQueued() throws Exception {
        serve("2.0");
        poll("7");
        Thread.sleep(1500);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void notificationBrowserOpensTheNotificationsPage() {
        Intent tap = new Intent(app, NotificationBrowser.class).putExtra("noti_id", "5");
        WebView web = Robolectric.buildActivity(NotificationBrowser.class, tap).setup().get().findViewById(R.id.webView);
        assertEquals("http://notify.vendor.example/Notifications/Read/5", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The first page is loadData text saying Connecting.... that redirects by script to the
     * portal; tel: links go to ACTION_DIAL, http links load in the WebView and start nothing, and
     * a load error shows Network Problem.
     */
    @Test
    public void browserConnectsToThePortalAndFollowsLinks() throws Exception {
        BrowserApp browser = browser();
        assertTrue(loadedPage(browser).contains("Connecting...."));
        assertTrue(loadedPage(browser).contains("window.location.href='http://portal.vendor.example/'"));
        WebView web = browser.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0123456789"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123456789", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "http://portal.vendor.example/news"));
        assertEquals("http://portal.vendor.example/news", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no network", "http://portal.vendor.example/");
        assertTrue(loadedPage(browser).contains("Network Problem"));
    }

    @Test
    public void browserOpensOnADeviceWithoutAMobileNetwork() {
        // Missing mobile network info must not stop the browser from opening.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertTrue(loadedPage(browser()).contains("Connecting...."));
    }

    @Test
    public void numericPageTitleOfAtMostTenCharactersIsTheUserId() {
        WebView web = browser().findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        // "Portal" is not numeric and "12345678901" has eleven digits, so both leave the uid
        // empty; the ten-digit "1234567890" is saved.
        String[] titles = {"Portal", "12345678901", "1234567890"};
        String[] saved = {"", "", "1234567890"};
        for (int i = 0; i < titles.length; i++) {
            shadow.pushEntryToHistory(titles[i]);
            shadow.getWebViewClient().onPageFinished(web, "http://portal.vendor.example/");
            assertEquals(saved[i], app.getSharedPreferences("uidset", MODE_PRIVATE).getString("uid", ""));
        }
    }

    @Test
    public void backGoesBackInTheWebViewsHistory() {
        BrowserApp browser = browser();
        WebView web = browser.findViewById(R.id.webView);
        shadowOf(web).pushEntryToHistory("http://portal.vendor.example/a");
        shadowOf(web).pushEntryToHistory("http://portal.vendor.example/b");
        // true means Back was used inside the WebView, moving from entry b back to a.
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("http://portal.vendor.example/a", web.getUrl());
    }

    @Test
    public void savedServerAddressReachesTheBrowser() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.txtip)).setText("127.0.0.1:8080");
        click(settings, "Save");
        assertEquals("Settings Saved Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1:8080", text(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.txtip));
        assertTrue(loadedPage(browser()).contains("window.location.href='http://127.0.0.1:8080/'"));
    }

    @Test
    public void restartRelaunchesTheAppAtItsLauncher() {
        click(Robolectric.buildActivity(SettingActivity.class).setup().get(), "Restart");
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void settingsButtonAndMenuItemOpenSettings() throws Exception {
        BrowserApp browser = browser();
        click(browser, "Settings");
        assertEquals(SettingActivity.class.getName(), nextStarted());
        shadowOf(browser).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), nextStarted());
    }

    @Test
    public void internetIsAvailableOnlyWithAnActiveNetwork() {
        // Robolectric starts with an active network; clearing the active network info must make
        // the check false.
        assertTrue(BrowserApp.CheckNetwork.isInternetAvailable(app));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(BrowserApp.CheckNetwork.isInternetAvailable(app));
    }
}
