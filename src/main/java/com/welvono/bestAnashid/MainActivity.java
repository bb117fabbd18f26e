/*
 * Builds the main screen: a right-to-left pager with the player tab first and the about tab
 * second, a banner ad, an interstitial that reloads every five minutes, and a promotion dialog.
 * The dialog appears on every other onCreate while any of three downloaded flags in the "settings"
 * preferences is still false; subscribe sets those flags. The interstitial cycle starts in
 * onCreate, reschedules itself through the handler and ends in onDestroy. Back sends the user to
 * the home screen instead of finishing, and isFinishing also clears the player notification posted
 * by Play.
 */
package com.welvono.bestAnashid;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Hosts the two-tab pager, a banner ad, and an interstitial that is reloaded every five minutes
 * until the activity is destroyed.
 */
public class MainActivity extends AppCompatActivity {

    TabLayout tabLayout;
    ViewPager viewPager;
    LinearLayout progressBar;
    Toolbar toolbar;

    final String PREFNAME = "settings";
    private InterstitialAd interstitial;
    private Handler handler;
    private AdRequest adRequest2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The "settings" file is shared with subscribe, which writes the three downloaded flags
        // read below, so the key names must match in both classes.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFNAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        //Alert Dialog ...
        if (!sharedPreferences.getBoolean("mansourDownloaded", false) ||
                !sharedPreferences.getBoolean("remindMeDownloaded", false) ||
                !sharedPreferences.getBoolean("telawatDownloaded", false)) {
            int times = sharedPreferences.getInt("times", 0);
            // Shows the dialog when the stored count is even, so on alternate runs: 0 shows, 1
            // skips, 2 shows.
            if (times % 2 == 0) {
                subscribe mySubscribe = new subscribe(this);
                mySubscribe.show();
                // The putInt on the next lines replaces this 0, because times is still the local
                // count. The stored value therefore just rises by one each run, e.g. 2 shows the
                // dialog and is stored as 3.
                editor.putInt("times", 0).apply();
            }

            times++;
            editor.putInt("times", times).apply();
        }


        initialize();


        //Banner ad ...
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        //Classes ...
        progressBar = findViewById(R.id.progressBar);

        //Interstitial ad ...
        interstitial = new InterstitialAd(MainActivity.this);

        //Interstitial ID ..
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // The handler must exist, and progressBar must be found, before this first run, because
        // run uses both. This call loads an ad at once, and each run schedules the next.
        handler = new Handler();
        runnable.run();


    }

    /**
     * Each run shows the progress bar, requests a fresh interstitial and installs a new listener
     * that shows the ad as soon as it loads. The bar is hidden when the ad is closed or fails to
     * load. It then queues itself again through callAd.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            //set visibility
            progressBar.setVisibility(View.VISIBLE);

            //build request interstitial ...
            adRequest2 = new AdRequest.Builder()
                    .build();
            interstitial.loadAd(adRequest2);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Shows the ad right after loading, so a load every five minutes means a
                    // display every five minutes while loads succeed.
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }

                @Override
                public void onAdClosed() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    progressBar.setVisibility(View.GONE);
                }
            });

            callAd();
        }
    };

    public void callAd() {
        // 5 * 60 * 1000 = 300000 ms between runs.
        handler.postDelayed(runnable, 5 * 60 * 1000); //Delay Five minutes ...
    }

    @Override
    protected void onDestroy() {
        // Removing the pending run stops the five-minute cycle, which would otherwise keep
        // touching this activity's views after it is destroyed.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * setLayoutDirection needs API 17, which the TargetApi annotation marks for the right-to-left
     * setup below.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initialize() {


        //Toolbar
        toolbar = findViewById(R.id.toolbarMain);
        setSupportActionBar(toolbar);

        //Classes ...
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tab_layout);

        //set pager
        pager pagerAdapter = new pager(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Both the tabs and the pager are forced right to left, so the tab order and swipe
        // direction match each other.
        tabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        viewPager.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        tabLayout.setupWithViewPager(viewPager);


        // On the first launch only, the flag is cleared and the pager opens on item 1, the about
        // page. Later launches keep the default item 0.
        if (getSharedPreferences(PREFNAME, MODE_PRIVATE).getBoolean("isFirst", true)) {
            getSharedPreferences(PREFNAME, MODE_PRIVATE).edit().putBoolean("isFirst", false).apply();
            viewPager.setCurrentItem(1);
        }

    }

    @Override
    public void onBackPressed() {
        // Starts the home screen instead of calling super, so the activity is not finished and its
        // fragments and ad cycle stay alive in the background.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    @Override
    public boolean isFinishing() {
        // Every call cancels Play's notification by its shared id and then returns the framework's
        // answer unchanged.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(Play.NOTIF_ID);
        return super.isFinishing();
    }

    /**
     * Supplies exactly two pages: position 0 gets a new Play, and any other position gets About.
     * getPageTitle uses the same split for the tab labels.
     */
    class pager extends FragmentPagerAdapter {

        public pager(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) return new Play();
            return new About();
        }


        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) return getResources().getString(R.string.telawat);
            return getResources().getString(R.string.about);
        }
    }


}
