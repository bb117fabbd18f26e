/*
 * Drives MainActivity under Robolectric and checks each visible feature: the tabs, the promotion
 * dialog and its saved flags, the ad overlay timer, the track list, the playback controls,
 * sharing, the notification and the back key. Each test first installs Start.media so that
 * ShadowMediaPlayer reports every raw file's real length, then builds the activity with launch(),
 * which also finds the Play fragment. Time moves only when a test moves the main looper's clock,
 * so track ends, seek bar updates and timed tasks run exactly when asked. Successive launches in
 * one test share the settings preferences, which is how launch counts and download flags carry
 * over.
 */
package com.welvono.bestAnashid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each feature of the app, driven through MainActivity as Android starts it, with the start's media
 * stand-in; then the rules that the features rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the activity writes its launch count and download flags to; tests
     * seed it before a launch or read it after one.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    /**
     * Shadow of the main looper; idle runs tasks already due, and idleFor moves the clock forward
     * and runs what falls due on the way.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private MainActivity activity;
    private Play play;

    @Before
    public void setUp() {
        // Must run before any activity is built, so that every MediaPlayer created at launch,
        // including the ones read for list durations, gets its length from the WAV header.
        Start.media();
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible; each call makes a
        // fresh activity, while preferences and recorded dialogs stay from earlier launches in the
        // same test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks posted during startup, such as the interstitial's posted load failure, so a
        // test starts from a settled screen.
        looper.idle();
        // Play can only be looked up after setup, once the pager has added its fragments; later
        // tests reach the player through this field.
        play = page(Play.class);
        return activity;
    }

    /**
     * Returns the first added fragment of the given class, or null when the pager has not added
     * one.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return type.cast(fragment);
        return null;
    }

    private void advance(int seconds) {
        // Shifts the looper clock by whole seconds; playback under ShadowMediaPlayer only moves
        // forward as this clock moves.
        looper.idleFor(Duration.ofSeconds(seconds));
    }

    private View row(int position) {
        RecyclerView list = play.recyclerView;
        // A RecyclerView only binds holders during layout, so the row is scrolled into range and
        // the list measured and laid out at a fixed 320 by 400 before the holder lookup; without
        // that layout the lookup finds no holder.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int icon(ImageButton button) {
        // Gives the drawable resource id the button's image was inflated from, so icon state can
        // be compared with R.drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Intent nextStarted() {
        // Pops the next recorded startActivity intent, or null when nothing was started since the
        // last call.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launchShowsToolbarAndRightToLeftTabsOpeningAboutOnlyFirst() {
        launch();
        assertEquals(activity.toolbar, activity.findViewById(R.id.toolbarMain));
        assertNotNull(activity.getSupportActionBar());
        assertEquals(app.getString(R.string.telawat), activity.tabLayout.getTabAt(0).getText());
        assertEquals(app.getString(R.string.about), activity.tabLayout.getTabAt(1).getText());
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.tabLayout.getLayoutDirection());
        // On the first launch the pager opens on the second page, About.
        assertEquals(1, activity.viewPager.getCurrentItem());

        // A second launch in the same test sees the stored launch count and opens on the first
        // page instead.
        assertEquals(0, launch().viewPager.getCurrentItem());
    }

    @Test
    public void aboutPageShowsTheAboutText() {
        launch();
        // The about layout's root view is the TextView itself, so the fragment's view is cast
        // directly.
        assertEquals(app.getString(R.string.about_text), ((TextView) page(About.class).getView()).getText().toString());
    }

    @Test
    public void downloadOpensThePromotedAppsStorePageAndSetsItsFlag() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(R.id.txtApp)).getText().toString();
        dialog.findViewById(R.id.btnDownload).performClick();

        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertFalse(dialog.isShowing());
        // Each row is the string name of a promoted app's label, its downloaded flag in
        // preferences and the package suffix its store link ends with.
        String[][] apps = {{"mansourApp", "mansourDownloaded", "firstapp"},
                {"remindMeApp", "remindMeDownloaded", "secondapp"},
                {"telawatApp", "telawatDownloaded", "thirdapp"}};
        for (String[] promoted : apps) {
            // Finds which app the dialog showed by matching its text against each label; only that
            // app's flag must be set and only its package may end the store link.
            boolean shown = text.equals(app.getString(app.getResources().getIdentifier(promoted[0], "string", app.getPackageName())));
            assertEquals(shown, prefs.getBoolean(promoted[1], false));
            assertEquals(shown, store.getDataString().endsWith("id=com.example." + promoted[2]));
        }
    }

    @Test
    public void noThanksOnlyDismisses() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnNoThanks).performClick();
        assertFalse(dialog.isShowing());
        assertNull(nextStarted());
        // Dismissing writes none of the three downloaded flags.
        assertFalse(prefs.contains("mansourDownloaded") || prefs.contains("remindMeDownloaded")
                || prefs.contains("telawatDownloaded"));
    }

    @Test
    public void dialogShowsEveryOtherLaunchUntilAllThreeAppsAreDownloaded() {
        // ShadowDialog keeps every dialog shown during the test, so the counts add up: the first
        // launch shows one, the second none, the third a second one.
        for (int shown : new int[]{1, 1, 2}) {
            launch();
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
        }
        // With all three apps marked downloaded and a count of 4, a launch shows no new dialog and
        // leaves the count untouched.
        prefs.edit().putBoolean("mansourDownloaded", true).putBoolean("remindMeDownloaded", true)
                .putBoolean("telawatDownloaded", true).putInt("times", 4).apply();
        launch();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(4, prefs.getInt("times", -1));
    }

    @Test
    public void dialogPromotesAnAppNotYetDownloaded() {
        String[] flags = {"mansourDownloaded", "remindMeDownloaded", "telawatDownloaded"};
        List<String> texts = Arrays.asList(app.getString(R.string.mansourApp),
                app.getString(R.string.remindMeApp), app.getString(R.string.telawatApp));
        // Sets 1 to 6 cover every mix except none and all downloaded; bit f of set marks flag f,
        // so set 5 (binary 101) marks the first and third apps and only the second is still open.
        for (int set = 1; set < 7; set++) {
            // The count is reset to 0 each round so the launch always falls on a showing turn.
            SharedPreferences.Editor editor = prefs.edit().putInt("times", 0);
            for (int f = 0; f < 3; f++) editor.putBoolean(flags[f], (set >> f & 1) == 1);
            editor.apply();
            launch();
            TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.txtApp);
            // Maps the shown text back to its app index so that app's flag can be checked as not
            // yet set.
            int promoted = texts.indexOf(shown.getText().toString());
            assertFalse(prefs.getBoolean(flags[promoted], false));
        }
    }

    @Test
    public void interstitialOverlayShowsWhileLoadingAtStartAndEveryFiveMinutesUntilDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        looper.idle();
        View overlay = activity.progressBar;
        assertEquals(View.GONE, overlay.getVisibility());

        // Running the timer task by hand shows the overlay while an ad loads.
        activity.runnable.run();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The interstitial's load failure is posted to the main looper, so the overlay is hidden
        // only once the looper runs it.
        looper.idle();
        assertEquals(View.GONE, overlay.getVisibility());

        // Moves to just before the five minute mark, then runs the next queued task, which is the
        // timer's next run.
        looper.idleFor(Duration.ofMinutes(5).minusSeconds(1));
        looper.runOneTask();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        looper.idle();
        assertEquals(View.GONE, overlay.getVisibility());

        controller.destroy();
        // After destroy the same wait runs a task, yet the overlay stays hidden, showing the timer
        // was not rescheduled.
        looper.idleFor(Duration.ofMinutes(5).minusSeconds(1));
        looper.runOneTask();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void listShowsEveryTrackWithItsLengthAndATapPlaysIt() {
        List<MediaPlayer> made = new ArrayList<>();
        // Collects every MediaPlayer created from here on, including the ones opened at launch to
        // read track lengths.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
        launch();
        for (MediaPlayer player : made)
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(21, play.recyclerView.getAdapter().getItemCount());
        String[] titles = app.getResources().getStringArray(R.array.files_name);
        View last = row(20);
        assertEquals(titles[20], ((TextView) last.findViewById(R.id.title)).getText().toString());
        // Durations are shown as minutes and zero-padded seconds from the WAV-derived length, here
        // 23 seconds for the last track.
        assertEquals("0:23", ((TextView) last.findViewById(R.id.duration)).getText().toString());

        View third = row(2);
        assertEquals("0:05", ((TextView) third.findViewById(R.id.duration)).getText().toString());
        third.findViewById(R.id.linearCard).performClick();
        assertTrue(play.player.isPlaying());
        assertEquals(titles[2], play.txtCurrentTitle.getText().toString());
        assertEquals("0:05", play.txtTotalTime.getText().toString());
        // The seek bar's maximum is the track length in milliseconds: 5 seconds gives 5000.
        assertEquals(5000, play.seekBar.getMax());
        // The row is fetched again after the tap because rebinding marks the playing track's title
        // in the primary color.
        assertEquals(app.getResources().getColor(R.color.colorPrimary),
                ((TextView) row(2).findViewById(R.id.title)).getCurrentTextColor());
    }

    @Test
    public void playButtonStartsTrackZeroThenPausesAndResumes() {
        launch();
        play.btnPlay.performClick();
        // With nothing playing yet, play starts from track 0.
        assertEquals(0, play.currentPosition);
        assertTrue(play.player.isPlaying());
        assertEquals(R.drawable.pause, icon(play.btnPlay));

        play.btnPlay.performClick();
        assertFalse(play.player.isPlaying());
        assertEquals(R.drawable.play, icon(play.btnPlay));
        // Pausing removes the playback notification, and resuming posts it again.
        assertNull(notifications().getNotification(Play.NOTIF_ID));

        play.btnPlay.performClick();
        assertTrue(play.player.isPlaying());
        assertNotNull(notifications().getNotification(Play.NOTIF_ID));
    }

    @Test
    public void nextAndPreviousStepAndStopAtBothEnds() {
        launch();
        play.btnNext.performClick();
        // Next before anything has played creates no player.
        assertNull(play.player);

        play.btnPlay.performClick();
        play.btnPrev.performClick();
        // Previous on track 0 stays there, shows the first-track toast and greys the previous
        // button.
        assertEquals(app.getString(R.string.firstTelawa), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.previous_dis, icon(play.btnPrev));

        // Twenty steps from track 0 reach the last track, 20, and grey the next button.
        for (int i = 1; i <= 20; i++) {
            play.btnNext.performClick();
            assertEquals(i, play.currentPosition);
        }
        assertEquals(R.drawable.next_dis, icon(play.btnNext));
        play.btnNext.performClick();
        assertEquals(app.getString(R.string.lastTelawa), ShadowToast.getTextOfLatestToast());
        assertEquals(20, play.currentPosition);

        play.btnPrev.performClick();
        assertEquals(19, play.currentPosition);
        // Stepping back from the last track brings both buttons back to their enabled icons.
        assertEquals(R.drawable.next, icon(play.btnNext));
        assertEquals(R.drawable.previous, icon(play.btnPrev));
    }

    @Test
    public void randomAndRepeatExcludeEachOther() {
        launch();
        play.btnRand.performClick();
        assertTrue(play.isRand);
        assertEquals(R.drawable.random, icon(play.btnRand));

        // Turning repeat on turns random off and greys its icon; turning random on later does the
        // same to repeat.
        play.btnRepeat.performClick();
        assertTrue(play.isRepeat);
        assertFalse(play.isRand);
        assertEquals(R.drawable.random_dis, icon(play.btnRand));

        play.btnRand.performClick();
        assertFalse(play.isRepeat);
        assertEquals(R.drawable.repeat_dis, icon(play.btnRepeat));

        // A second press of random turns it off again.
        play.btnRand.performClick();
        assertFalse(play.isRand);
    }

    @Test
    public void endOfTrackRepeatsPlaysRandomPlaysNextOrResetsAfterTheLast() {
        launch();
        play.btnPlay.performClick();
        // Three seconds outlast track 0, so its end plays track 1.
        advance(3);
        assertEquals(1, play.currentPosition);
        assertTrue(play.player.isPlaying());

        play.btnRepeat.performClick();
        // With repeat on, the end of track 1 restarts the same track instead of moving on.
        advance(4);
        assertEquals(1, play.currentPosition);
        assertTrue(play.player.isPlaying());

        play.btnRand.performClick();
        // Keeps the ended player to show that random play builds a new player and releases the old
        // one.
        MediaPlayer ended = play.player;
        advance(4);
        assertTrue(play.player != ended && play.player.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ended).getState());

        play.btnRand.performClick();
        // Random is turned off first, so the end of the last track, 23 seconds long, goes through
        // the last-track path.
        play.play(20);
        advance(23);
        // After the last track the player is left stopped, with the play icon, a zeroed time and
        // an empty seek bar.
        assertFalse(play.isPlaying);
        assertEquals(R.drawable.play, icon(play.btnPlay));
        assertEquals("0:00", play.txtCurrentTime.getText().toString());
        assertEquals(0, play.seekBar.getProgress());
    }

    @Test
    public void seekBarFollowsPlaybackAndSeeksOnDrag() {
        launch();
        play.seekBar.setProgress(50);
        // A drag with no player loaded is ignored and the bar snaps back to 0.
        shadowOf(play.seekBar).getOnSeekBarChangeListener().onProgressChanged(play.seekBar, 50, true);
        assertEquals(0, play.seekBar.getProgress());

        play.play(9);
        advance(11);
        // Progress is kept in milliseconds, so dividing by 1000 gives whole seconds played.
        assertEquals(10, play.seekBar.getProgress() / 1000);
        assertEquals("0:10", play.txtCurrentTime.getText().toString());

        // A user drag to 1500 ms seeks the player there; the time label rounds down to 0:01.
        shadowOf(play.seekBar).getOnSeekBarChangeListener().onProgressChanged(play.seekBar, 1500, true);
        looper.idle();
        assertEquals(1500, play.player.getCurrentPosition());
        assertEquals("0:01", play.txtCurrentTime.getText().toString());
    }

    @Test
    public void shareSendsThisAppsTrackThroughAChooser() {
        launch();
        // Row 1's share button sends raw file f1, so rows and raw files line up by index.
        row(1).findViewById(R.id.btnShareAudio).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp3", send.getType());
        // The stream is an android.resource URI built from the package name and the raw id.
        assertEquals(Uri.parse("android.resource://com.welvono.bestAnashid/" + R.raw.f1),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void notificationNamesTheTrackOpensMainActivityAndIsCancelledByIsFinishing() {
        launch();
        play.play(3);
        Notification posted = notifications().getNotification(Play.NOTIF_ID);
        assertEquals(app.getString(R.string.app_name), shadowOf(posted).getContentTitle().toString());
        assertEquals(play.titles[3], shadowOf(posted).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        // Calling isFinishing on this activity cancels the playback notification.
        activity.isFinishing();
        assertNull(notifications().getNotification(Play.NOTIF_ID));
    }

    @Test
    public void backGoesHomeWithoutFinishing() {
        launch();
        activity.onBackPressed();
        Intent home = nextStarted();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Back starts the home screen rather than closing the activity.
        assertFalse(activity.isFinishing());
    }
}
