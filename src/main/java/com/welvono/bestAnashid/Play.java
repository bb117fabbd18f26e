/*
 * Lists 21 bundled audio tracks and plays one at a time with a single MediaPlayer. The list
 * highlight, buttons, seek bar, time labels and an ongoing notification all mirror the current
 * track. onCreateView builds the list and view references first, then attaches the listeners. Taps
 * on a row, next, previous and track completion all go through play(i), which replaces the player,
 * moves currentPosition and starts the once-a-second seek bar refresh. Random and repeat are kept
 * mutually exclusive, and together they decide what play does when a track ends.
 */
package com.welvono.bestAnashid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

public class Play extends Fragment {

    ImageButton btnPlay, btnNext, btnPrev, btnRand, btnRepeat;
    RecyclerView recyclerView;
    TextView txtCurrentTitle, txtTotalTime, txtCurrentTime;
    SeekBar seekBar;
    LinearLayout linearLayout;

    ArrayList<item> items;
    MediaPlayer player;
    String[] titles;

    MyAdapter myAdapter;
    /**
     * isRand and isRepeat are never both true: turning on either one turns the other off.
     */
    boolean isPlaying = false, isRand = false, isRepeat = false;
    /**
     * Stays 0 until the first play, so the first play clears the flag on item 0 before setting the
     * chosen one.
     */
    int currentPosition;

    Handler handler;

    /**
     * Also used by MainActivity.isFinishing to cancel this notification.
     */
    public static final int NOTIF_ID = 15032011;
    NotificationCompat.Builder builder;
    NotificationManager notificationManager;
    Intent notificationIntent;
    PendingIntent pendingIntent;
    /**
     * Stays null until play builds it. The resume branch of the play button only runs once a
     * player exists, which happens after play.
     */
    Notification notification;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_play, container, false);

        // initialize must run first, because listener attaches handlers to the buttons and seek
        // bar that initialize looks up.
        initialize();
        listener();

        return linearLayout;
    }


    public void initialize() {

        //Classes ...
        recyclerView = linearLayout.findViewById(R.id.recyclerView);

        // files_name needs at least 21 entries, since indices 0 to 20 are read. Each item
        // constructor opens and releases a player to measure its track, so building this list
        // opens every audio file once.
        titles = getResources().getStringArray(R.array.files_name);
        items = new ArrayList<>();
        items.add(new item(getContext(), R.raw.f0, 155, titles[0]));
        items.add(new item(getContext(), R.raw.f1, 155, titles[1]));
        items.add(new item(getContext(), R.raw.f2, 155, titles[2]));
        items.add(new item(getContext(), R.raw.f3, 155, titles[3]));
        items.add(new item(getContext(), R.raw.f4, 155, titles[4]));
        items.add(new item(getContext(), R.raw.f5, 155, titles[5]));
        items.add(new item(getContext(), R.raw.f6, 155, titles[6]));
        items.add(new item(getContext(), R.raw.f7, 155, titles[7]));
        items.add(new item(getContext(), R.raw.f8, 155, titles[8]));
        items.add(new item(getContext(), R.raw.f9, 155, titles[9]));
        items.add(new item(getContext(), R.raw.f10, 155, titles[10]));
        items.add(new item(getContext(), R.raw.f11, 155, titles[11]));
        items.add(new item(getContext(), R.raw.f12, 155, titles[12]));
        items.add(new item(getContext(), R.raw.f13, 155, titles[13]));
        items.add(new item(getContext(), R.raw.f14, 155, titles[14]));
        items.add(new item(getContext(), R.raw.f15, 155, titles[15]));
        items.add(new item(getContext(), R.raw.f16, 155, titles[16]));
        items.add(new item(getContext(), R.raw.f17, 155, titles[17]));
        items.add(new item(getContext(), R.raw.f18, 155, titles[18]));
        items.add(new item(getContext(), R.raw.f19, 155, titles[19]));
        items.add(new item(getContext(), R.raw.f20, 155, titles[20]));


        // The adapter holds this same list, so the setIsPlaying calls in play show up once the
        // affected rows are notified.
        myAdapter = new MyAdapter(items, getContext());

        //recycler view ..
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(myAdapter);

        //buttons ...
        btnPlay = linearLayout.findViewById(R.id.btnPlay);
        btnNext = linearLayout.findViewById(R.id.btnNext);
        btnPrev = linearLayout.findViewById(R.id.btnPrev);
        btnRand = linearLayout.findViewById(R.id.btnRand);
        btnRepeat = linearLayout.findViewById(R.id.btnRepeat);

        //Texts ...
        txtCurrentTitle = linearLayout.findViewById(R.id.txtCurrentTitle);
        txtTotalTime = linearLayout.findViewById(R.id.txtTotalTime);
        txtCurrentTime = linearLayout.findViewById(R.id.txtCurrentTime);

        //Bar ...
        seekBar = linearLayout.findViewById(R.id.seekBar);

        //classes ...
        handler = new Handler();

        // The builder and pending intent are made once here. play only changes the text and
        // rebuilds the notification, and tapping it opens MainActivity.
        builder = new NotificationCompat.Builder(getContext());
        notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationIntent = new Intent(getContext(), MainActivity.class);
        pendingIntent = PendingIntent.getActivity(getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    private void listener() {

        //Play Button
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no player yet, the button starts track 0. Otherwise it toggles pause:
                // pausing stops the refresh and removes the notification, and resuming restores
                // both using the last notification built.
                if (player != null) {
                    if (isPlaying) {
                        updateImageButton(btnPlay, R.drawable.play);
                        isPlaying = false;
                        player.pause();
                        handler.removeCallbacks(update);
                        notificationManager.cancel(NOTIF_ID);
                    } else {
                        updateImageButton(btnPlay, R.drawable.pause);
                        isPlaying = true;
                        player.start();
                        handler.postDelayed(update, 1000);
                        notificationManager.notify(NOTIF_ID, notification);
                    }
                } else play(0);
            }
        });


        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    // Next does not wrap around: at the last index it shows a toast instead. It
                    // does nothing before the first play.
                    if (currentPosition < items.size() - 1) play(currentPosition + 1);
                    else
                        Toast.makeText(getContext(), getResources().getString(R.string.lastTelawa), Toast.LENGTH_LONG).show();

                }
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    // Likewise, previous stops at index 0 with a toast.
                    if (currentPosition != 0) play(currentPosition - 1);
                    else
                        Toast.makeText(getContext(), getResources().getString(R.string.firstTelawa), Toast.LENGTH_LONG).show();
                }
            }
        });

        btnRand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning random on also turns repeat off, and the repeat handler below mirrors
                // this.
                if (isRand) {
                    updateImageButton(btnRand, R.drawable.random_dis);
                    isRand = false;
                } else {
                    updateImageButton(btnRand, R.drawable.random);
                    isRand = true;
                    if (isRepeat) {
                        updateImageButton(btnRepeat, R.drawable.repeat_dis);
                        isRepeat = false;
                    }
                }
            }
        });

        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRepeat) {
                    updateImageButton(btnRepeat, R.drawable.repeat_dis);
                    isRepeat = false;
                } else {
                    updateImageButton(btnRepeat, R.drawable.repeat);
                    isRepeat = true;
                    if (isRand) {
                        updateImageButton(btnRand, R.drawable.random_dis);
                        isRand = false;
                    }
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek, since updateBar's own setProgress calls report
                // fromUser false. Progress is in milliseconds because the max is the track
                // duration. With no player yet, the thumb snaps back to 0.
                if (fromUser) {
                    if (player != null) {
                        player.seekTo(progress);
                        txtCurrentTime.setText(changeTime(progress));
                    } else seekBar.setProgress(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Turns milliseconds into m:ss, padding seconds under 10 with a zero, e.g. 125000 ms is 125 s,
     * which gives "2:05".
     */
    public String changeTime(int duration) {
        if (duration / 1000 % 60 >= 10)
            return duration / 1000 / 60 + ":" + duration / 1000 % 60;
        else
            return duration / 1000 / 60 + ":0" + duration / 1000 % 60;
    }

    public void updateImageButton(ImageButton imageButton, int resId) {
        // From API 21 the drawable is resolved against the context theme; older versions use the
        // one-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            imageButton.setImageDrawable(getResources().getDrawable(resId, getContext().getTheme()));
        else imageButton.setImageDrawable(getResources().getDrawable(resId));

    }


    /**
     * Binds each track to a card showing title and duration text, a share button and a tap target
     * that plays that position.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyHolder> {
        ArrayList<item> items;
        Context context;

        public MyAdapter(ArrayList<item> items, Context context) {
            this.items = items;
            this.context = context;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view, parent, false);
            return new MyHolder(v);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, final int position) {
            holder.title.setText(items.get(position).getTitle());
            holder.duration.setText(items.get(position).getStringDuration());

            holder.btnShareAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("audio/mp3");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://" + context.getPackageName() + "/" + items.get(position).getResource()));
                    startActivity(Intent.createChooser(intent, "مشاركة باستخدام :"));
                }
            });


            // The row of the current track is tinted with the primary color. play notifies the old
            // and new rows so both get rebound.
            if (items.get(position).isPlaying)
                holder.title.setTextColor(getResources().getColor(R.color.colorPrimary));
            else
                holder.title.setTextColor(getResources().getColor(R.color.colorTextPrimary));


            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured at bind time is passed to play, which accepts 0 to
                    // items.size() - 1.
                    play(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class MyHolder extends RecyclerView.ViewHolder {
            LinearLayout linearLayout;
            TextView title, duration;
            ImageButton btnShareAudio;

            public MyHolder(View itemView) {
                super(itemView);
                linearLayout = itemView.findViewById(R.id.linearCard);
                title = itemView.findViewById(R.id.title);
                duration = itemView.findViewById(R.id.duration);
                btnShareAudio = itemView.findViewById(R.id.btnShareAudio);
            }
        }
    }


    /**
     * i must be in 0 to items.size() - 1. Any previous player is stopped and released before a
     * new one is created for the chosen track.
     */
    public void play(int i) {
        if (player != null) {
            player.stop();
            player.release();
        }
        // The old player is already released at this point; a new one is created from the chosen
        // track's raw id.
        player = MediaPlayer.create(getContext(), items.get(i).getResource());

        if (player != null) player.start();

        updateImageButton(btnPlay, R.drawable.pause);
        isPlaying = true;

        // currentPosition still holds the previous index here, so the old row is cleared before
        // the new one is set. If i equals it, the clear then set leaves the row highlighted.
        items.get(currentPosition).setIsPlaying(false);
        items.get(i).setIsPlaying(true);

        recyclerView.getAdapter().notifyItemChanged(i);
        recyclerView.getAdapter().notifyItemChanged(currentPosition);

        // Updated only after the old index has been used for clearing and notifying above.
        currentPosition = i;

        txtCurrentTitle.setText(items.get(currentPosition).getTitle());
        txtTotalTime.setText(items.get(currentPosition).getStringDuration());

        // The max is in milliseconds, the same unit used by seekTo and getCurrentPosition.
        seekBar.setMax(player.getDuration());

        // Removing before posting keeps a single refresh chain; otherwise each play call would add
        // another once-a-second loop.
        handler.removeCallbacks(update);
        handler.postDelayed(update, 1000);


        //make notification
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(pendingIntent);

        builder.setContentText(items.get(currentPosition).getTitle());
        // Kept in a field so the play button can post it again on resume.
        notification = builder.build();
        notificationManager.notify(NOTIF_ID, notification);

        // Each new player gets its own listener. Repeat replays currentPosition through a full
        // play. Random picks any index from 0 to size - 1, which may be the same track. Otherwise
        // playback moves to the next track. After the last track, the controls are reset and the
        // refresh stops.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {


                if (isRepeat) {
                    play(currentPosition);
                } else if (isRand) {
                    play(new Random().nextInt(items.size()));
                } else if (currentPosition != items.size() - 1) play(currentPosition + 1);
                else {
                    updateImageButton(btnPlay, R.drawable.play);
                    txtCurrentTime.setText("0:00");
                    isPlaying = false;
                    seekBar.setProgress(0);
                    handler.removeCallbacks(update);
                }

            }
        });

        // At 0 only the previous icon is greyed, and at the last index only the next icon. Each
        // branch sets both icons, since a tap in the list can jump from one end to the other.
        if (currentPosition == 0) {
            updateImageButton(btnPrev, R.drawable.previous_dis);
            updateImageButton(btnNext, R.drawable.next);
        } else if (currentPosition == items.size() - 1) {
            updateImageButton(btnNext, R.drawable.next_dis);
            updateImageButton(btnPrev, R.drawable.previous);
        } else {
            updateImageButton(btnNext, R.drawable.next);
            updateImageButton(btnPrev, R.drawable.previous);
        }

    }


    /**
     * Posted through the handler so updateBar runs on the main thread, about once a second.
     */
    Runnable update = new Runnable() {
        @Override
        public void run() {
            updateBar();

        }
    };

    /**
     * Reposts itself every second. It stops only when removeCallbacks(update) is called: on pause,
     * after the last track, and when the view is destroyed.
     */
    public void updateBar() {
        // Progress and the time label come from the same millisecond position, e.g. 65000 gives
        // the thumb 65000 and the label "1:05".
        seekBar.setProgress(player.getCurrentPosition());
        txtCurrentTime.setText(changeTime(player.getCurrentPosition()));
        handler.postDelayed(update, 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The refresh is stopped before the player is released, since updateBar reads the player.
        // Setting it to null makes a new view start fresh at track 0.
        handler.removeCallbacks(update);
        if (player != null) player.release();
        player = null;
    }

}
