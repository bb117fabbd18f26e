/*
 * Shows a dialog promoting one of three apps, chosen among those whose downloaded flag in
 * "settings" is still false. Download records that app's flag, closes the dialog and opens its
 * store page; No thanks only closes it. appId is chosen in onCreate and read by onClick, so the
 * buttons act on the app whose text is shown.
 */
package com.welvono.bestAnashid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Random;

public class subscribe extends Dialog implements View.OnClickListener{
    SharedPreferences sharedPreferences;
    Context context;

    TextView txtApp;
    Button btnDownload,btnNoThanks;

    /**
     * Replaced in onCreate before either button can be clicked, since the buttons are only wired
     * there.
     */
    int appId= new Random().nextInt(2);

    public subscribe(Context context){
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe);
        // Same preferences file MainActivity reads, so setting a flag here affects whether the
        // dialog is shown later.
        sharedPreferences = context.getSharedPreferences("settings",Context.MODE_PRIVATE);

        //txt
        txtApp = findViewById(R.id.txtApp);

        //buttons
        btnDownload = findViewById(R.id.btnDownload);
        btnNoThanks = findViewById(R.id.btnNoThanks);

        btnDownload.setOnClickListener(this);
        btnNoThanks.setOnClickListener(this);

        //txt app.
        if(sharedPreferences.getBoolean("mansourDownloaded",false))
            appId = sharedPreferences.getBoolean("remindMeDownloaded",false) ? 2 : 1;
        else if(sharedPreferences.getBoolean("remindMeDownloaded",false))
            appId = 0;
        else if(sharedPreferences.getBoolean("telawatDownloaded",false))
            appId = new Random().nextInt(2);
        else appId = new Random().nextInt(3);

        // appId names an app whose downloaded flag is still false (mansour and remindMe give 2,
        // mansour otherwise 1, remindMe without mansour 0, telawat alone 0 or 1). With none set,
        // each of 0 to 2 is equally likely. Text: 0 is mansour, 1 is remindMe, 2 is telawat.
        if(appId == 0)
            txtApp.setText(context.getResources().getString(R.string.mansourApp));
        else if(appId == 1)
            txtApp.setText(context.getResources().getString(R.string.remindMeApp));
        else txtApp.setText(context.getResources().getString(R.string.telawatApp));
    }

    @Override
    public void onClick(View v) {
        // Only the two wired buttons are handled; any other id falls through and does nothing.
        switch (v.getId()){
            case R.id.btnDownload:
                Intent download = new Intent(Intent.ACTION_VIEW);
                // The flag is written when Download is tapped, which removes that app from later
                // picks. Once all three are set, MainActivity stops showing the dialog.
                if(appId == 0) {
                    download.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.firstapp"));
                    sharedPreferences.edit().putBoolean("mansourDownloaded",true).apply();
                }else if(appId == 1) {
                    download.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.secondapp"));
                    sharedPreferences.edit().putBoolean("remindMeDownloaded",true).apply();
                }else {
                    download.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.thirdapp"));
                    sharedPreferences.edit().putBoolean("telawatDownloaded",true).apply();
                }

                // The dialog is dismissed first, then the store page is opened through the context
                // passed in.
                dismiss();
                context.startActivity(download);
                break;
            case R.id.btnNoThanks:
                dismiss();
                break;
        }
    }
}
