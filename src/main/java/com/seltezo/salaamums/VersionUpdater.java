/*
 * Update prompt screen: shows updater_layout, and its button, through save, opens the store page
 * of com.seltezo.ums and then closes the prompt.
 */
package com.seltezo.salaamums;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class VersionUpdater extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updater_layout);
    }

    public void save(View v){   // update btn click : open the app's store page
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+"com.seltezo.ums"));
        startActivity(intent);
        // Finishing removes the prompt, so Back from the store doesn't return to it.
        finish();
    }
}
