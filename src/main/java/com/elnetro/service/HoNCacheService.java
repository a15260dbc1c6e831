/*
 * Keeps local caches of YouTube channel feeds and a Twitter feed filled by running their managers'
 * update and purge calls on one background Timer. onCreate builds both managers and schedules one
 * refresh task per stored video feed plus one for Twitter; each task starts at once and then
 * repeats. It also schedules purges of each cache, starting five minutes later and repeating every
 * six hours. The getters block until the matching refresh tasks have completed at least once, and
 * the refresh methods swap a scheduled task for a new one that runs immediately. All tasks share
 * the single Timer thread, so they run one after another, never at the same time.
 */
package com.elnetro.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.elnetro.R;
import com.elnetro.YouTubeFeedManager;
import com.elnetro.component.MediaManager;
import com.elnetro.component.MyActivityMonitor;
import com.elnetro.exceptions.HoNTimeoutException;
import com.elnetro.twitter.TwitterManager;
import com.elnetro.youtube.VideoFeed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HoNCacheService extends Service {
    private IBinder localBinder = new LocalBinder();
    
    /**
     * Handed to bound clients; getService also stores this service in INSTANCE so static code can
     * reach it.
     */
    public class LocalBinder extends Binder {
        public HoNCacheService getService() {
            INSTANCE = HoNCacheService.this;
            return INSTANCE;
        }
    }
    
    /**
     * Set in onCreate and in getService; UpdateTimerTask's constructor reads it as the Toast
     * context, so it must be set before any task is built.
     */
    public static HoNCacheService INSTANCE;

    /**
     * One refresh task per video feed, used by the getters to wait for first runs and by
     * refreshYoutubeFeedData to find and replace a channel's task.
     */
    private Map<VideoFeed, UpdateTimerTask> youtubeTimerTasks;
    private List<VideoFeed> youtubeFeedList;
    private YouTubeFeedManager youtubeFeedManager;
    private TwitterManager twitterManager;
    private UpdateTimerTask twitterTimerTask;
    private Timer timer;

    /**
     * In milliseconds: the first purge runs after 300000 ms (five minutes), then every 21600000 ms
     * (six hours); YouTube refreshes below use the same six hours and Twitter 3600000 ms (one
     * hour).
     */
    private static final int PURGE_FIRST = 300000;
    private static final int PURGE_INTERVAL = 21600000;

    private static final int YOUTUBE_REFRESH_INTERVAL = 21600000;
    private static final String YOUTUBE_DESC = "%s Youtube feed";

    private static final int TWITTER_REFRESH_INTERVAL = 3600000;
    private static final String TWITTER_DESC = "Twitter feed";
    
    public HoNCacheService() {
        // Daemon timer thread, so it does not keep the process alive on its own.
        timer = new Timer(true);
        youtubeTimerTasks = new HashMap<VideoFeed, UpdateTimerTask>();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any UpdateTimerTask is constructed, because their Toasts use INSTANCE as
        // context.
        INSTANCE = this;
        youtubeFeedManager = new YouTubeFeedManager(getContentResolver());
        twitterManager = new TwitterManager(getContentResolver(), getString(R.string.twitter_user_timeline));
        
        // Both managers are initialized before any task is scheduled, since TwitterManager.update
        // throws if initialize has not run.
        youtubeFeedManager.initialize();
        twitterManager.initialize();
        
        youtubeFeedList = youtubeFeedManager.readVideoFeeds();
        
        // Delay 0 runs each feed's first refresh as soon as the timer thread reaches it; the
        // channel and the value 20 are passed to update as its arguments.
        for (VideoFeed vidFeed : youtubeFeedList) {
            UpdateTimerTask task = new UpdateTimerTask(youtubeFeedManager,
                    String.format(YOUTUBE_DESC, vidFeed.getChannel()), vidFeed.getChannel(), 20);
            youtubeTimerTasks.put(vidFeed, task);
            timer.scheduleAtFixedRate(task, 0, YOUTUBE_REFRESH_INTERVAL);
        }
        
        twitterTimerTask = new UpdateTimerTask(twitterManager, TWITTER_DESC);
        timer.scheduleAtFixedRate(twitterTimerTask, 0, TWITTER_REFRESH_INTERVAL);
        timer.scheduleAtFixedRate(new PurgeTimerTask(youtubeFeedManager), PURGE_FIRST, PURGE_INTERVAL);
        timer.scheduleAtFixedRate(new PurgeTimerTask(twitterManager), PURGE_FIRST, PURGE_INTERVAL);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("CacheService", "Received start id " + startId + ": " + intent);
        return START_STICKY; // run until explicitly stopped.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the timer thread and its refresh and purge tasks with the service.
        timer.cancel();
    }

    /**
     * Blocks until every YouTube refresh task has run once; each unfinished task can add up to
     * about 2.5 seconds of waiting, and the first one that still has not run ends the call with
     * HoNTimeoutException.
     */
    public List<VideoFeed> getYoutubeFeedList() throws HoNTimeoutException {
        for (UpdateTimerTask task : youtubeTimerTasks.values()) {
            waitUntilFirstRun(task);
        }
        return youtubeFeedList;
    }

    public YouTubeFeedManager getYoutubeFeedManager() throws HoNTimeoutException {
        for (UpdateTimerTask task : youtubeTimerTasks.values()) {
            waitUntilFirstRun(task);
        }
        return youtubeFeedManager;
    }

    public TwitterManager getTwitterManager() throws HoNTimeoutException {
        waitUntilFirstRun(twitterTimerTask);
        return twitterManager;
    }

    /**
     * Polls hasRunOnce every 500 ms; after the fifth sleep (about 2.5 seconds) with the flag still
     * false it throws, while a task that has already run returns at once without sleeping.
     */
    private void waitUntilFirstRun(UpdateTimerTask task) throws HoNTimeoutException {
        try {
            int counter = 0;
            while (true) {
                if (task.hasRunOnce())
                    break;
                Thread.sleep(500);
                if (++counter == 5) 
                    throw new HoNTimeoutException();
            }
        } catch (InterruptedException ignored) {}
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so a new one is built, and purge drops the
     * cancelled task from the timer queue; the new task's flag starts false, so getTwitterManager
     * blocks again until it has run.
     */
    public void refreshTwitterData() {
        twitterTimerTask.cancel();
        timer.purge();

        twitterTimerTask = new UpdateTimerTask(twitterManager, TWITTER_DESC);
        timer.scheduleAtFixedRate(twitterTimerTask, 0, TWITTER_REFRESH_INTERVAL);
    } 

    /**
     * Cancels the task of the feed whose channel matches and stores the new task under that same
     * VideoFeed key, so the getters then wait on the new task.
     */
    public void refreshYoutubeFeedData(String channel) {
        UpdateTimerTask newTask = new UpdateTimerTask(youtubeFeedManager,
                String.format(YOUTUBE_DESC, channel), channel, 20);

        VideoFeed keyVidFeed = null;
        for (VideoFeed vidFeed : youtubeTimerTasks.keySet()) {
            if (vidFeed.getChannel().equals(channel)) {
                keyVidFeed = vidFeed;
                UpdateTimerTask task = youtubeTimerTasks.get(vidFeed);
                task.cancel();
                timer.purge();
                break;
            }
        }

        youtubeTimerTasks.put(keyVidFeed, newTask);
        timer.scheduleAtFixedRate(newTask, 0, YOUTUBE_REFRESH_INTERVAL);
    }

    /**
     * Runs one manager update with fixed arguments and records that it has completed once; its
     * Toast is built once in the constructor and reused on every run.
     */
    public static class UpdateTimerTask extends TimerTask {
        private final MediaManager<?> mediaMgr;
        private final Object[] updateArgs;
        private final Toast toast;
        private final String description;
        /**
         * volatile because the timer thread writes it while callers in waitUntilFirstRun read it
         * from another thread.
         */
        private volatile boolean runOnce = false;

        public UpdateTimerTask(MediaManager<?> mediaMgr, String desc, Object...updateArgs) {
            this.mediaMgr = mediaMgr;
            this.updateArgs = updateArgs;
            this.description = desc;
            toast = Toast.makeText(INSTANCE, "Updated " + description, Toast.LENGTH_SHORT);
        }

        public boolean hasRunOnce() {
            return runOnce;
        }

        @Override
        public void run() {
            mediaMgr.update(updateArgs);
            // Set only after update returns normally, so an update that throws leaves the task
            // counted as never run.
            runOnce = true;
            if (MyActivityMonitor.getInstance().isAppInForeground()) 
                toast.show();
        }
    }

    public static class PurgeTimerTask extends TimerTask {
        private MediaManager<?> mediaMgr;

        public PurgeTimerTask(MediaManager<?> mediaMgr) {
            this.mediaMgr = mediaMgr;
        }

        @Override
        public void run() {
            mediaMgr.purge();
        }
    }
}
