/*
 * Keeps a list of downloads made while the app is in the background, fed by download events once
 * subscribe() registers the listener. An event whose id contains "&background&" is ignored.
 * Otherwise, when the app is backgrounded and remote config disallows aggressive background
 * downloads, a record with time, id and tag is appended. After each event, records more than an
 * hour old are pruned.
 */
package app.background;

import app.http.transfer.NetworkEvents;

import java.util.ArrayList;
import java.util.Date;

import rs.core.event.ChangeListener;
import rs.core.event.Event;

import yo.lib.mp.model.YoModel;

public class BackgroundDownloadLimiter {
    private ArrayList recentDownloads = new ArrayList();

    private ChangeListener downloadListener = new ChangeListener() {
        @Override
        public void onEvent(Object event) {
            recordDownload((Event) event);
        }

        public void recordDownload(Event event) {
            NetworkEvents.DownloadEvent de = (NetworkEvents.DownloadEvent) event;
            boolean background = AppHost.INSTANCE.getApplicationBackgroundMonitor().isBackground();
            String path = de.getId();
            if (path != null && path.contains("&background&")) return;
            Date time = new Date();
            if (background && !YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()) {
                DownloadRecord record = new DownloadRecord(time, path);
                record.tag = de.getTag();
                getRecentDownloads(BackgroundDownloadLimiter.this).add(record);
            }
            int n = getRecentDownloads(BackgroundDownloadLimiter.this).size();
            for (int i = 0; i < n; i++) {
                DownloadRecord r = (DownloadRecord) getRecentDownloads(BackgroundDownloadLimiter.this).get(i);
                // True when the record is more than 3,600,000 ms (one hour) old; a record made at
                // 10:00:00 and checked at 11:00:01 is pruned, but one checked at 10:59 is not.
                boolean recent = r.time.getTime() + 3600000 < time.getTime();
                if (!recent) continue;
                getRecentDownloads(BackgroundDownloadLimiter.this).remove(0);
                i--;
                n--;
            }

        }
    };

    /**
     * Nothing is recorded until this is called.
     */
    public void subscribe() {
        NetworkEvents.getInstance().add(this.downloadListener);
    }

    private static class DownloadRecord {
        public Date time;
        public String id;
        public String tag;

        public DownloadRecord(Date time, String id) {
            this.time = time;
            this.id = id;
        }
    }

    /**
     * Static accessor the anonymous listener uses to reach the list of its enclosing limiter.
     */
    static ArrayList getRecentDownloads(BackgroundDownloadLimiter limiter) {
        return limiter.recentDownloads;
    }
}
