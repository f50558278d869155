/*
 * Runs the app once and prints what it shows: the splash, then whichever screen the splash starts,
 * walked view by view, then the title and text of each notification the started service posts over
 * about 12 s. Each step is built from the intent the step before produced, so the run follows the
 * app's own flow.
 */
package com.seltezo.salaamums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start under Robolectric, its host here (not part of the test run):
 * mvn -q test -Dtest=RunApp [-Duid=N] [-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT]
 * Launches the splash as the launcher does, then the screen it opens, then the service it started.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("uid") != null) {   // as an earlier login through the portal would have
            app.getSharedPreferences("uidset", Activity.MODE_PRIVATE).edit().putString("uid", System.getProperty("uid")).commit();
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());   // the host plays the sound

        // The launcher intent from the manifest, so the splash sees the same intent a launcher tap
        // would give.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show(Robolectric.buildActivity(SplashActivity.class, launch).setup().get());

        Intent next = null;
        // Waits up to about 10 s for the splash, which starts its next screen from its own thread.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        // The class comes from the started intent, so BrowserApp or VersionUpdater, whichever the
        // splash chose, is built with that same intent.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        show(Robolectric.buildActivity(screen, next).setup().get());

        Intent service = shadowOf(app).getNextStartedService();
        SplashService splashService = Robolectric.buildIntentService(SplashService.class, service).create().get();
        Thread worker = new Thread(() -> splashService.onHandleIntent(service));   // its worker thread, as Android runs it
        worker.setDaemon(true);
        worker.start();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Count of notifications already printed, so each is printed once as the list grows.
        int shown = 0;
        // 120 rounds of 100 ms make about 12 s, which at 5 s spacing covers about three polls.
        for (int i = 0; i < 120; i++) {   // a few of the service's polls, 5 s apart
            List<Notification> posted = shadowOf(nm).getAllNotifications();
            for (; shown < posted.size(); shown++) {
                Bundle extras = posted.get(shown).extras;
                System.out.println("notification: " + extras.getString(Notification.EXTRA_TITLE) + " / " + extras.getString(Notification.EXTRA_TEXT));
            }
            Thread.sleep(100);
        }
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        show(activity.findViewById(android.R.id.content));
    }

    private static void show(View view) {
        // WebView is tested before ViewGroup because it is one; buttons and edit fields print
        // through the TextView branch, and a web page prints its loaded URL or, after loadData,
        // the data.
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            System.out.println("web page: " + (web.getLastLoadedUrl() != null ? web.getLastLoadedUrl() : web.getLastLoadData().data));
        } else if (view instanceof TextView) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i));
        }
    }
}
