/*
 * Edits the server address that BrowserApp loads. onCreate fills the txtip field from the ip key
 * of the ipset preferences, and save writes the field back under the same key. restart relaunches
 * the app's launch activity, so the new address is read again when BrowserApp builds its URL.
 */
package com.seltezo.salaamums;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_layout);
        SharedPreferences sharedPref = getSharedPreferences("ipset",MODE_PRIVATE);
        try {
            EditText et=findViewById(R.id.txtip);
            et.setText(sharedPref.getString("ip",""));
        }catch(Exception M){
            Toast.makeText(this,"Cant Read Setting "+M.getMessage().toString(),Toast.LENGTH_LONG).show();
        }

    }

    public void save(View v){  // save settings Btn click
        try {
            SharedPreferences sharedPref = getSharedPreferences("ipset", MODE_PRIVATE);
            EditText ed = findViewById(R.id.txtip);

            SharedPreferences.Editor e = sharedPref.edit();
            // The value is stored exactly as typed, with no checks; an empty entry makes
            // BrowserApp fall back to its default address.
            e.putString("ip", ed.getText().toString());
            Toast.makeText(this, "Settings Saved Successfully", Toast.LENGTH_LONG).show();
            e.commit();
        }catch(Exception M){ Toast.makeText(this,M.getMessage().toString(),Toast.LENGTH_LONG).show(); }
    }
    public static void msg(){
        return;
    }
public void restart(View v){  // reset btn click
    // FLAG_ACTIVITY_CLEAR_TOP clears any activities above the launch activity when it is already
    // in the task.
    Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);
}

}
