/*
 * Holds one track's raw resource id, title and playing flag. It also holds an m:ss duration
 * string, measured once in the constructor by opening a temporary MediaPlayer on the resource and
 * releasing it straight away.
 */
package com.welvono.bestAnashid;

import android.content.Context;
import android.media.MediaPlayer;

public class item {
    int resource, intDuration;
    /**
     * Read directly by the list adapter to choose the title color; play changes it through
     * setIsPlaying.
     */
    boolean isPlaying = false;
    String title, stringDuration;
    Context context;

    public item(Context context, int resource, int intDuration, String title) {
        this.resource = resource;
        this.intDuration = intDuration;
        this.title = title;
        this.context = context;
        MediaPlayer player = MediaPlayer.create(context, resource);

        // Minutes, then seconds padded to two digits, e.g. 95000 ms is 95 s, which gives "1:35".
        stringDuration = player.getDuration() / 1000 / 60 + ":";
        if (player.getDuration() / 1000 % 60 < 10)
            stringDuration += "0" + (player.getDuration() / 1000) % 60;
        else stringDuration += player.getDuration() / 1000 % 60;
        // The player is only needed to read the duration, so it is released before the constructor
        // returns.
        player.release();

        System.gc();
    }

    public void setIsPlaying(boolean b){
        this.isPlaying = b;
    }

    public int getResource() {
        return resource;
    }

    public int getIntDuration() {
        return intDuration;
    }

    public String getTitle() {
        return title;
    }

    public String getStringDuration() {
        return stringDuration;
    }
}
