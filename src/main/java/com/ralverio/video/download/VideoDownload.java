/*
 * Models one offline video and drives its download, from fetching the DASH manifest to a playable
 * folder on internal storage or on the SD card. downloadMediaPresentationDescription fetches the
 * manifest with Volley, writes it as dash.mpd and hands it to downloadMediaStreams, which enqueues
 * the chosen streams with the system DownloadManager under a "___" suffix and keeps their ids.
 * updateDownloadStatus is polled to fold those ids' states into status and reason. When every id
 * has succeeded, it strips the suffixes and either marks the download completed or starts
 * MoveToSdTask to copy the folder to the SD card. Changes are pushed to VideoDownloadManager and
 * to VuNativeHandler when it is ready.
 */
package com.ralverio.video.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;
import com.google.android.exoplayer.dash.mpd.Period;
import com.google.android.exoplayer.dash.mpd.Representation;

import com.ralverio.video.MainApp;
import com.ralverio.video.R;
import com.ralverio.video.VuNativeHandler;
import com.ralverio.video.util.AnalyticsTracker;
import com.ralverio.video.util.FileMover;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One instance per title. Its public fields are read and written directly by callers, and status,
 * reason, downloadedSize and isMovingToSD are also changed from the move task's background and UI
 * callbacks.
 */
public class VideoDownload implements Cloneable {
    public String title;
    public String productId;
    public String contentId;
    public String hdContentId;
    public String contentUrl;
    public String contentPath;
    public long duration;
    public long totalSize;
    public long downloadedSize;
    public String imageUrl;
    public int licenseId;
    public long position;
    public String metadata;
    /**
     * DownloadManager ids are stored boxed as Double and turned back into long with Math.round
     * before every query or remove. The highest video representation is enqueued last, so its id
     * is the last entry.
     */
    public ArrayList<Double> downloadManagerIds;

    /**
     * downloadActive treats COMPLETED and STOPPED as final; updateDownloadStatus returns them
     * unchanged and stops querying DownloadManager.
     */
    public static final int DOWNLOAD_STATUS_UNKNOWN = -1;
    public static final int DOWNLOAD_STATUS_STARTED = 0;
    public static final int DOWNLOAD_STATUS_PROGRESS = 1;
    public static final int DOWNLOAD_STATUS_COMPLETED = 2;
    public static final int DOWNLOAD_STATUS_STOPPED = 3;
    public static final int DOWNLOAD_STATUS_QUEUED = 4;

    /**
     * App-defined reasons are negative, which keeps them apart from the positive codes that
     * updateDownloadStatus copies from DownloadManager. moveFilesToSDCard also stores the raw
     * codes ERROR_FILE_ERROR (1001) and ERROR_INSUFFICIENT_SPACE (1006) here.
     */
    public static final int DOWNLOAD_STATUS_REASON_UNKNOWN =  -1;
    public static final int DOWNLOAD_STATUS_REASON_CANCELED = -2;
    public static final int DOWNLOAD_STATUS_REASON_FILENOTFOUND = -3;
    public static final int DOWNLOAD_STATUS_REASON_FAILOUTOFSPACE = -4;
    public static final int DOWNLOAD_STATUS_REASON_FAILPERMFAILURE = -5;

    public int status = DOWNLOAD_STATUS_UNKNOWN;
    public int reason = DOWNLOAD_STATUS_REASON_UNKNOWN;

    /**
     * Holds the raw UTC text in the form yyyy-MM-ddTHH:mm:ssZ. It is reset to "" once parsed into
     * rentalEndMillis and kept as given if parsing fails.
     */
    private String rentalEnd;
    
	public String firstRentalPlaybackMsgContent;
	public String firstRentalPlaybackMsgTitle;
    
    public int audioTrackIdx = -1;
    public int textTrackIdx = -1;
    
    public boolean readyToPlay;
    /** Set when a download begins: whether the attempt before it was cancelled (reported as status.isRetry). */
    public boolean movingToSdState;
    public boolean downloadFinishedAPICalled = false;
    
    public String episodeTitle;
    public long episodeNumber;
    public String seriesName;
    public String seasonName;
    
    /**
     * AsyncTask used only for moving the mpd and stream files from the internal download folder
     * to the SD card folder.
     */
    private class MoveToSdTask extends AsyncTask<Void, Integer, Long> {
        private VideoDownload download;
        /**
         * Last percent that caused a broadcast; -1 means none yet.
         */
        private int lastProgress;

        public MoveToSdTask(VideoDownload download) {
            this.download = download;
            // The flag is raised in the constructor, which runs on the caller's thread before
            // execute, so an updateDownloadStatus poll that follows before onPreExecute already
            // skips starting a second move.
            synchronized (this) {
                download.isMovingToSD = true;
            }
            lastProgress = -1;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the copy starts. readyToPlay goes false so the title is
            // reported as not playable while its files are between folders.
            synchronized (this) {
                download.status = DOWNLOAD_STATUS_PROGRESS;
                download.readyToPlay = false;
                VideoDownloadManager.getInstance().broadcastStatusChange(download);
                if (VuNativeHandler.getInstance().isReady()) {
                    VuNativeHandler.getInstance().callDownloadStatus(download);
                }
            }
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Long doInBackground(Void... unused) {
            // Returns the copied byte count on full success and 0 on every failure; the reason
            // field records which failure it was.
            long sourceSize = download.moveFilesToSDCard(new FileMover.ProgressListener() {
                @Override
                public void onProgress(int percent) {
                    // Broadcasts only when the percent jumps by at least 2 over the last broadcast
                    // one. From -1, percent 1 broadcasts (1 > 0); then 2 does not (2 > 2 is
                    // false), and 3 does.
                    if (percent > lastProgress+1) {
                        lastProgress = percent;
                        // downloadedSize is reused to show copy progress: with totalSize
                        // 800,000,000 and percent 25 it becomes 200,000,000.
                        download.downloadedSize = (percent * download.totalSize) / 100;
                        VideoDownloadManager.getInstance().broadcastStatusChange(download);
                    }
                }

                @Override
                public boolean isCancelled() {
                    // The copy also stops when other code sets the download's reason to CANCELED,
                    // not only when this task is cancelled.
                    return MoveToSdTask.this.isCancelled() || download.reason == VideoDownload.DOWNLOAD_STATUS_REASON_CANCELED;
                }
            });

            // onPreExecute cleared readyToPlay, so this event is sent after each move, whatever
            // size the move returned.
            if (!download.readyToPlay) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("content.title", download.title);
                data.put("content.contentId", download.contentId);
                AnalyticsTracker.trackActionWithData("download.complete", data);
                download.readyToPlay = true;
            }
            return sourceSize;
        }

        @Override
        protected void onCancelled(Long result) {
            // A cancelled move still leaves the download marked completed at full size; the files
            // stay where moveFilesToSDCard left them.
            synchronized (this) {
                download.isMovingToSD = false;
                download.downloadedSize = download.totalSize;
                download.status = DOWNLOAD_STATUS_COMPLETED;
            }
            // Saved before broadcasting, so listeners that reload the stored list see the new
            // state.
            VideoDownloadManager.getInstance().saveDownloads();
            VideoDownloadManager.getInstance().broadcastStatusChange(download);
        }

        @Override
        protected void onPostExecute(Long result) {
            synchronized (this) {
                download.isMovingToSD = false;
                download.downloadedSize = download.totalSize;
                download.status = DOWNLOAD_STATUS_COMPLETED;
                // a refresh during the move clears readyToPlay, also after doInBackground set it
                download.readyToPlay = true;
            }
            // Unlike onCancelled, this path also notifies VideoDownloadManager and the native
            // side.
            VideoDownloadManager.getInstance().notifyStatusChanged(download);
            VideoDownloadManager.getInstance().broadcastStatusChange(download);
            if (VuNativeHandler.getInstance().isReady()) {
                VuNativeHandler.getInstance().callDownloadStatus(download);
            }
        }
    }

    /**
     * Double quotes in the title, episode title, series name and season name become U+201C. A
     * missing folderName falls back to contentId, and rentalEnd is parsed at once into
     * rentalEndMillis. Status, reason, track indices and the id list are reset whatever the caller
     * held.
     */
    public VideoDownload(String title, String productId, String contentId, String contentUrl, long totalFileSize, String folderName,
                         String imageUrl, String hdContentId, long duration, String rentalEnd, long lastUpdateTime, String firstRentalPlaybackMsgTitle,
                         String firstRentalPlaybackMsgContent, String episodeTitle, long episodeNumber, String seriesName, String seasonName) {
        // A null title becomes "", whereas the episode and series fields stay null.
        this.title = title != null ? title.replace('"', '\u201C' ) : "";
        this.productId = productId;
        this.hdContentId = hdContentId;
        this.contentId = contentId;
        this.contentUrl = contentUrl;
        this.totalSize = totalFileSize;
        this.folderName = folderName;
        if(folderName == null || folderName.isEmpty()) {
            this.folderName = contentId;
        }

        this.imageUrl = imageUrl;
        this.duration = duration;
        this.rentalEnd = rentalEnd;
        // On success rentalEnd is cleared. On a ParseException rentalEndMillis stays 0, so
        // isRental reports false.
        if(rentalEnd != null && !rentalEnd.isEmpty()) {
            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date date = myFormat.parse(this.rentalEnd);
                setExpirationDate(date);
                this.rentalEnd = "";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        this.lastUpdateTime = lastUpdateTime;

		this.firstRentalPlaybackMsgTitle = firstRentalPlaybackMsgTitle;
		this.firstRentalPlaybackMsgContent = firstRentalPlaybackMsgContent;

		this.episodeTitle = episodeTitle != null ? episodeTitle.replace('"', '\u201C') : null;
        this.episodeNumber = episodeNumber;
        this.seriesName = seriesName != null ? seriesName.replace('"', '\u201C') : null;
        this.seasonName = seasonName != null ? seasonName.replace('"', '\u201C') : null;

        downloadManagerIds = new ArrayList<>();
        licenseId = -1;
        status = DOWNLOAD_STATUS_UNKNOWN;
        reason = DOWNLOAD_STATUS_REASON_UNKNOWN;
        audioTrackIdx = -1;
        textTrackIdx = -1;
        isMovingToSD = isMoving = false;
    }

    /**
     * rentalEndMillis is the only value the rental checks read; the formatted string is not stored
     * anywhere.
     */
    void setExpirationDate(Date expiration) {
        rentalEndMillis = expiration.getTime();
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        myFormat.format(expiration);
    }

    /**
     * For a title that is not a rental this is the epoch, since rentalEndMillis is 0.
     */
    public Date getExpirationDate() {
        return new Date(rentalEndMillis);
    }

    private long rentalEndMillis;
    long lastUpdateTime;
    private String folderName;

    /**
     * Needs at least 60,000 ms left: 90 s remaining gives true, 30 s gives false. A non-rental has
     * rentalEndMillis 0, so remaining is negative and the result is false.
     */
    public boolean isActiveRental() {
        long msec = rentalTimeRemainingInMillisec();
        return (msec >= 60000L); // when less than 1 min lets call it expired :)
    }

    public boolean isRental() {
        return rentalEndMillis != 0;
    }

    /**
     * Negative once the end has passed.
     */
    public long rentalTimeRemainingInMillisec() {
        return rentalEndMillis - new Date().getTime();
    }

    /**
     * The exact complement of isActiveRental for rentals; with 60,000 ms left, active is true and
     * expired is false. Non-rentals are never expired.
     */
    public boolean isExpiredRental() {
        if (rentalEndMillis == 0) return false;
        long remaining = rentalTimeRemainingInMillisec();
        Boolean b =  (60000L > remaining); // when 1 min left lets call it expired :)
        return b;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares the same downloadManagerIds list
     * with this instance. The null branch cannot be reached because the class implements
     * Cloneable.
     */
    @Override
    public Object clone() {
        VideoDownload video = null;
        try {
                video = (VideoDownload)super.clone();

            } catch (CloneNotSupportedException e) {
            return null;
        }

        return video;
    }

    /**
     * Empty strings make shouldShowFirstWatchRentalWarning return false from then on.
     */
    public void clearShowFirstWatchRentalWarning() {
        firstRentalPlaybackMsgTitle = "";
        firstRentalPlaybackMsgContent = "";
    }

    /**
     * Shown only for a finished, playable download whose message title and body are both
     * non-empty.
     */
    public boolean shouldShowFirstWatchRentalWarning() {
        return (readyToPlay && status == DOWNLOAD_STATUS_COMPLETED
            && firstRentalPlaybackMsgTitle != null && !firstRentalPlaybackMsgTitle.isEmpty()
            && firstRentalPlaybackMsgContent != null && !firstRentalPlaybackMsgContent.isEmpty());
    }

    /**
     * Returns {title, body} for a local notification. Series episodes use the short TV title built
     * for the device's country. Both strings stay "" for every status other than STOPPED and
     * COMPLETED.
     */
    public String[] notificationTitleMessage() {
        Resources r = MainApp.getAppResources();
        String title = this.title;
        if (seriesName != null && !seriesName.isEmpty()) {
            title = VuNativeHandler.tvShowTitleInShortFormat(episodeTitle, seriesName, seasonName, episodeNumber, MainApp.getAppResources().getConfiguration().locale.getCountry());
        }

        String notifTitle = "";
        String notifMsg = "";
        if (status == DOWNLOAD_STATUS_STOPPED) {
            notifTitle = r.getString(R.string.download_local_notification_failed_title);
            // A CANCELED stop gets the failure title but an empty body. Positive DownloadManager
            // codes other than ERROR_INSUFFICIENT_SPACE, including ERROR_FILE_ERROR, reach the
            // default temporary-failure text.
            switch (reason) {
                case DOWNLOAD_STATUS_REASON_CANCELED:
                    notifMsg = "";
                    break;
                case DOWNLOAD_STATUS_REASON_FILENOTFOUND:
                case DOWNLOAD_STATUS_REASON_FAILPERMFAILURE:
                    notifMsg = String.format(r.getString(R.string.download_local_notification_perm_failed_body), title);
                    break;
                case DOWNLOAD_STATUS_REASON_FAILOUTOFSPACE:
                // ERROR_INSUFFICIENT_SPACE is also the reason moveFilesToSDCard sets for a failed copy.
                case DownloadManager.ERROR_INSUFFICIENT_SPACE: // covers moving to SDCard problems
                    notifMsg = String.format(r.getString(R.string.download_local_notification_out_of_space_body), title);
                    break;
                case DOWNLOAD_STATUS_REASON_UNKNOWN:
                default:
                    notifMsg = String.format(r.getString(R.string.download_local_notification_temp_failed_body), title);
            }

        } else if (status == DOWNLOAD_STATUS_COMPLETED) {
            notifTitle = r.getString(R.string.download_local_notification_complete_title);
            notifMsg = String.format(r.getString(R.string.download_local_notification_complete_body), title);
        }

        return new String[]{notifTitle,notifMsg};

    }

    /**
     * Returns <Downloads>/<folderName> under the app's external files area, or null when
     * folderName is empty. The SD variant uses the second entry of getExternalFilesDirs; with only
     * one volume it silently uses the primary folder.
     */
    private File getDownloadDirectory(boolean isSDCard) {
        if(folderName == null || folderName.isEmpty()) {
            return null;
        }

        Context context = MainApp.getAppContext();
        File downloadsFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        if (isSDCard) {
            File[] dirs = context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
            if (dirs.length > 1) {
                downloadsFolder = dirs[1];
            }
        }

        // Each call creates the folder if it is missing, so getMpdFile, getThumbnailFile and
        // isOnSDCard all create directories as a side effect.
        File inFile = new File(downloadsFolder, folderName);
        if (!inFile.exists()) {
            inFile.mkdirs();
        }

        return inFile;
    }

    // Returns the path segments of the given url that differ from those of the MPD url.
    private String extractUniquePath(String path) {
        List<String> mpdPaths = Uri.parse(contentUrl).getPathSegments();
        List<String> paths = Uri.parse(path).getPathSegments();

        path =  "";
        // Segments are compared by position only. With contentUrl /a/b/dash.mpd and a stream
        // /a/b/video/v1.mp4, "a" and "b" match and are dropped, "video" differs from "dash.mpd"
        // and is kept, and "v1.mp4" is past the manifest's length, giving /video/v1.mp4. Query
        // strings are ignored.
        for (int i = 0; i < paths.size(); i++) {
            if (i >= mpdPaths.size() || !paths.get(i).equals(mpdPaths.get(i))){
                path = path + "/" + paths.get(i);
            }
        }

        return path;
    }

    /**
     * The manifest always has the fixed name dash.mpd inside the download folder.
     */
    public File getMpdFile(boolean isSDCard) {
        File downloadFolder = getDownloadDirectory(isSDCard);
        if (downloadFolder == null) {
            return null;
        }
        return new File(downloadFolder, "dash.mpd");
    }

    public File getThumbnailFile(boolean isSDCard) {
        File downloadFolder = getDownloadDirectory(isSDCard);
        if (downloadFolder == null) {
            return null;
        }
        return new File(downloadFolder, "thumbnail.jpg");
    }

    /** Downloads the MPD file, stores it and enqueues its streams. */
    public void downloadMediaPresentationDescription() {

        // The size stays -1 until updateDownloadStatus reads a real size from the visible stream's
        // DownloadManager row.
        totalSize = -1;
        StringRequest mpdRequest = new StringRequest(Request.Method.GET, contentUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The manifest is always written to the internal folder, and contentPath points
                // there before the write is tried.
                File inFile = getMpdFile(false);
                if (inFile != null) {
                    contentPath = inFile.getPath();
                    try {
                        File folder = inFile.getParentFile();
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }

                        // response.getBytes uses the platform default charset.
                        try (FileOutputStream stream = new FileOutputStream(inFile)) {
                            stream.write(response.getBytes());
                        }

                        // Streams are enqueued only after the manifest is fully on disk, because
                        // downloadMediaStreams parses that file and not the response string.
                        downloadMediaStreams(inFile);
                    } catch (FileNotFoundException e) {
                        Log.e("VideoDownload", e.getMessage(), e);
                    } catch (IOException e) {
                        Log.e("VideoDownload", e.getMessage(), e);
                        // A failed write leaves no partial MPD behind.
                        inFile.delete();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed manifest fetch is only logged; status and ids are left as they were.
                Log.e("VideoDownload", error.toString());

            }
        });

        MainApp.getDataClient().add(mpdRequest);
    }

    /**
     * Shows the fetched image in imageView when one is given and stores it as thumbnail.jpg at
     * quality 100. The file goes into the SD folder when the manifest is already there, otherwise
     * into the internal one.
     */
    public void downloadThumbnailImage(final ImageView imageView) {
        if (imageUrl != null && !imageUrl.isEmpty()) {
            synchronized (this) {
                ImageRequest thumbnailRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        if (imageView != null) {
                            imageView.setImageBitmap(bitmap);
                        }

                        MainApp.getAppContext();
                        File thumbnailFile = getThumbnailFile(isOnSDCard());
                        if (thumbnailFile != null) {
                            try {
                                File folder = thumbnailFile.getParentFile();
                                if (folder != null && !folder.exists()) {
                                    folder.mkdirs();
                                }

                                FileOutputStream stream = new FileOutputStream(thumbnailFile);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                stream.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                Log.e("VideoDownload", e.getMessage(), e);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.e("VideoDownload", e.getMessage(), e);
                            }
                        }
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VideoDownload", error.toString());
                    }
                });

                MainApp.getDataClient().add(thumbnailRequest);
            }
        }
    }

    /**
     * Parses the stored manifest and enqueues one DownloadManager request per chosen single-file
     * representation. Adaptation sets of unknown type are skipped, only the tallest video
     * representation is taken, and every other kind is enqueued. The ids are saved through
     * VideoDownloadManager only if at least one request was made.
     */
    private void downloadMediaStreams(File manifestFile) {
        String title = this.title;
        if (seriesName != null && !seriesName.isEmpty()) {
            Locale locale = MainApp.getAppResources().getConfiguration().locale;
            String country = locale.getCountry();
            title = VuNativeHandler.tvShowTitleInShortFormat(episodeTitle, seriesName, seasonName, episodeNumber, country);
        }

        Context context = MainApp.getAppContext();
        DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Downloads are Wi‑Fi only unless the user enabled mobile data in settings.
        boolean downloadOnMobile = sharedPref.getBoolean("setting_download_on_mobile_network", false);

        int downloadNetworkFlag = DownloadManager.Request.NETWORK_WIFI;
        if (downloadOnMobile) {
            downloadNetworkFlag = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;
        }

        MediaPresentationDescriptionParser parser = new MediaPresentationDescriptionParser();
        if (manifestFile != null && manifestFile.exists()) {
            try (FileInputStream stream = new FileInputStream(manifestFile)) {
                String baseUrl = manifestFile.getParent();
                // contentUrl is passed as the base, so relative stream URIs in the manifest
                // resolve against the manifest's URL.
                MediaPresentationDescription parsed = parser.parse(contentUrl, stream);
                // The duration given to the constructor is replaced by the manifest's value.
                duration = parsed.duration;
                Representation.SingleSegmentRepresentation autoSelectedRepresentation = null;
                for (Period period : parsed.periods) {
                    for (AdaptationSet adaptation : period.adaptationSets) {
                        if (adaptation.type == AdaptationSet.TYPE_UNKNOWN) {
                            continue;
                        }
                        for (Representation repr : adaptation.representations) {
                            if (repr instanceof Representation.SingleSegmentRepresentation) {
                                Representation.SingleSegmentRepresentation mediaRepresentation = (Representation.SingleSegmentRepresentation) repr;
                                // Of type 0 only the representation with the highest format.height is downloaded, all others are enqueued directly.
                                if (adaptation.type == AdaptationSet.TYPE_VIDEO) {
                                    // The comparison is strict, so among equal heights the first
                                    // one seen wins: heights 480, 720, 720 select the first 720.
                                    if (autoSelectedRepresentation == null || autoSelectedRepresentation.format.height < mediaRepresentation.format.height) {
                                        autoSelectedRepresentation = mediaRepresentation;
                                    }
                                } else {
                                    String url = mediaRepresentation.uri.toString();
                                    // An empty title makes enqueueDownload hide the request and
                                    // name it "---", which updateDownloadStatus uses to leave its
                                    // sizes out of the progress.
                                    enqueueDownload(manager, context, downloadNetworkFlag, url, "", "");
                                }
                            } else {
                                Representation.MultiSegmentRepresentation multiSegmentRepresentation = (Representation.MultiSegmentRepresentation) repr;
                                Log.e("VideoDownload", "MPD MultiSegmentRepresentation NOT SUPPORTED !!!!!!!!!!!!!!!!");
                            }
                        }
                    }
                }

                if (autoSelectedRepresentation != null) {
                    String url = autoSelectedRepresentation.uri.toString();
                    // The non-empty check uses this.title while the notification shows the local,
                    // possibly TV-formatted title; an empty this.title hides the video request as
                    // well.
                    enqueueDownload(manager, context, downloadNetworkFlag, url, this.title, title);
                }

                if (downloadManagerIds.size() > 0) {
                    VideoDownloadManager.getInstance().saveDownloads();
                } else {
                    Log.e("VideoDownload", "downloadMediaStreams - failed!!! " + manifestFile.toString());
                }

            } catch (FileNotFoundException e) {
                Log.e("VideoDownload", e.getMessage(), e);
            } catch (IOException e) {
                Log.e("VideoDownload", e.getMessage(), e);
            }
        } else {
            Log.e("VideoDownload", "MPD does not exist ");
        }
    }

    /**
     * Destination is <Downloads>/<folderName><unique path>___, the same tree
     * getDownloadDirectory(false) returns, so renameStreamFiles can later find each file beside
     * dash.mpd.
     */
    private void enqueueDownload(DownloadManager manager, Context context, int downloadNetworkFlag, String url, String title, String displayTitle) {

        Uri uri = Uri.parse(url);
        String path = extractUniquePath(url);
        File downloadFolder = getDownloadDirectory(false);
        // The parent folders mirrored from the stream URL's unique path are created before
        // enqueueing.
        File localFile = new File(downloadFolder, path);
        localFile = localFile.getParentFile();

        if (!localFile.exists()) {
            localFile.mkdirs();
        }

        // The "___" suffix marks a file as not yet completed; the files are renamed once all downloads have succeeded.
        synchronized (this) {
            final DownloadManager.Request request = new DownloadManager.Request(uri);

            if (!title.isEmpty()) {
                request.setTitle(displayTitle);
            } else {
                request.setTitle("---");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            }
            // Requests never appear in the system Downloads app and are not run while roaming.
            request.setVisibleInDownloadsUi(false);
            request.setAllowedNetworkTypes(downloadNetworkFlag)
                    .setAllowedOverRoaming(false)
                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, folderName + path + "___");

            // enqueue returns a long id; it is boxed as Double to match downloadManagerIds.
            double ref = manager.enqueue(request);
            downloadManagerIds.add(ref);
        }
    }

    /**
     * Strips the "___" suffix from every expected stream file next to the manifest and returns
     * true once all have been renamed. It does nothing while a move runs or when the files are
     * already on the SD card. It stops at the first missing file, so a second call after a full
     * rename returns false without changing anything.
     */
    private boolean renameStreamFiles() {
        if (isMovingToSD || isOnSDCard()) {
            return false;
        }

        File manifestFile = new File(contentPath);
        if (!manifestFile.exists()) {
            Log.w("VideoDownload", "renameStreamFiles() MPD does not exist " + manifestFile.toString());
            return false;
        }

        File downloadFolder = manifestFile.getParentFile();

        ArrayList<String> listFileNames = getStreamFileNames(manifestFile);

        for (int i = 0; i < listFileNames.size(); i++) {
            String url = listFileNames.get(i);
            // Names from getStreamFileNames start with "/", and File resolves them inside
            // downloadFolder.
            File localFile = new File(downloadFolder, url + "___");
            if (!localFile.exists()) {
                return false;
            }
            localFile.renameTo(new File(downloadFolder, url));
        }

        return true;
    }

    /**
     * Must pick exactly the files that downloadMediaStreams enqueues: type -1 skipped, only the
     * highest format.height of type 0, and every other single-file representation. Otherwise the renaming
     * and isValidForPlayback check the wrong names. Names come back relative to the MPD folder
     * with a leading "/".
     */
    private ArrayList<String> getStreamFileNames(File manifestFile) {

        ArrayList<String> listFileNames = new ArrayList<>();
        MediaPresentationDescriptionParser parser = new MediaPresentationDescriptionParser();
        if (manifestFile != null && manifestFile.exists()) {
            try (FileInputStream stream = new FileInputStream(manifestFile)) {
                MediaPresentationDescription manifest = parser.parse(contentUrl, stream);
                Representation.SingleSegmentRepresentation autoSelectedRepresentation = null;
                for (Period period : manifest.periods) {
                    for (AdaptationSet adaptation : period.adaptationSets) {
                        if (adaptation.type == AdaptationSet.TYPE_UNKNOWN) {
                            continue;
                        }
                        for (Representation repr : adaptation.representations) {
                            if (repr instanceof  Representation.SingleSegmentRepresentation) {
                                Representation.SingleSegmentRepresentation mediaRepresentation =(Representation.SingleSegmentRepresentation) repr;
                                if (adaptation.type == AdaptationSet.TYPE_VIDEO) {
                                    if (autoSelectedRepresentation == null || autoSelectedRepresentation.format.height < mediaRepresentation.format.height) {
                                        autoSelectedRepresentation = mediaRepresentation;
                                    }
                                } else {
                                    String url = mediaRepresentation.uri.toString();
                                    url = extractUniquePath(url);
                                    listFileNames.add(url);
                                }
                            } else {
                                Representation.MultiSegmentRepresentation multiSegmentRepresentation = (Representation.MultiSegmentRepresentation) repr;
                            }
                        }
                    }
                }

                if (autoSelectedRepresentation != null) {
                    String url = autoSelectedRepresentation.uri.toString();
                    url = extractUniquePath(url);
                    listFileNames.add(url);
                }

            } catch (FileNotFoundException e) {
                Log.e("VideoDownload", e.getMessage(), e);
            } catch (IOException e) {
                Log.e("VideoDownload", e.getMessage(), e);
            }
        } else {
            Log.e("VideoDownload", "MPD does not exist ");
        }

        return listFileNames;
    }

    /**
     * True when every expected stream file exists under its final name beside the manifest. A
     * manifest with no usable representations gives an empty list and so returns true. contentPath
     * must be set; deleteAllFiles sets it to null.
     */
    public boolean isValidForPlayback() {
        File manifestFile = new File(contentPath);
        if (!manifestFile.exists()) {
            Log.e("VideoDownload", "isValidForPlayback() MPD does not exist " + manifestFile.toString());
            return false;
        }

        File downloadFolder = manifestFile.getParentFile();

        ArrayList<String> listFileNames = getStreamFileNames(manifestFile);

        for (int i = 0; i < listFileNames.size(); i++) {
            if (!new File(downloadFolder, listFileNames.get(i)).exists()) {
                return false;
            }
        }

        return true;
    }

    // Check if the download is active.
    public boolean downloadActive() {

        if(status == DOWNLOAD_STATUS_COMPLETED || status == DOWNLOAD_STATUS_STOPPED) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Matches by Double.equals, so the id must be passed in the same boxed form in which
     * enqueueDownload stored it.
     */
    public boolean hasDownloadManagerId(Double id) {
        return downloadManagerIds.contains(id);
    }

    /**
     * Updates downloadStatus based on the state of the system downloads.
     */
    public int updateDownloadStatus() {
        synchronized (this) {
            long latestTotalSize = totalSize;
            long latestDownloadedSize = downloadedSize;
            int updateToBroadcast = 0;
            int numDownloadsFound = 0;
            int numDownloadsStopped = 0;
            int numDownloadsNotFound = 0;
            int numDownloadsSucceeded = 0;
            int numDownloadsPaused = 0;

            int numDownloads = downloadManagerIds.size();
            int oldStatus = status;
            // With no ids (never enqueued, or cleared by cancelAllDownloads) the status is
            // returned untouched.
            if (numDownloads <= 0) {
                // nothing download in incomplete state at the moment. Return current status
            } else {
                DownloadManager manager = (DownloadManager) MainApp.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);

                if(!downloadActive()) {
                    return status;
                }

                // Reset on every poll, so a QUEUED from an earlier poll is only kept if a paused
                // request is still found.
                status = DOWNLOAD_STATUS_STARTED;
                DownloadManager.Query q = new DownloadManager.Query();
                for (int i = 0; i < numDownloads; ++i) {

                    Long downloadId = Math.round(downloadManagerIds.get(i));
                    q.setFilterById(downloadId);

                    Cursor cursor = manager.query(q);
                    // An id DownloadManager no longer knows counts as not found, which later
                    // forces STOPPED.
                    if (!cursor.moveToFirst()) {
                        numDownloadsNotFound++;
                        cursor.close();
                        continue;
                    }

                    int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    int downloadReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                    String localFilename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    // Only the visible video request carries a real title; hidden companions named
                    // "---" are left out, so totalSize and downloadedSize describe the video
                    // stream alone.
                    if (!title.equals("---")) {
                        latestTotalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        latestDownloadedSize = cursor.getLong((cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));

                        // Broadcast status update to app if there's meaningful change to the downloaded size (at least 1%)
                        if (latestTotalSize > 0 && totalSize > 0) {
                            long oldPercentComplete = (downloadedSize * 100) / totalSize;
                            long percentCompleteNow = (latestDownloadedSize * 100) / latestTotalSize;
                            updateToBroadcast = percentCompleteNow > oldPercentComplete ? 1 : 0;
                        }
                    }
                    switch (downloadStatus) {
                        // numDownloadsFound counts the ids found in one of these four states; a
                        // pending download is not among them.
                        case DownloadManager.STATUS_SUCCESSFUL:
                            numDownloadsFound++;
                            numDownloadsSucceeded++;
                            break;
                        case DownloadManager.STATUS_FAILED:
                            numDownloadsFound++;
                            numDownloadsStopped++;
                            // When several requests fail or pause, reason ends up with the code of
                            // the last one in id order.
                            reason = downloadReason;
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            numDownloadsFound++;
                            numDownloadsPaused++;
                            reason = downloadReason;
                            status = DOWNLOAD_STATUS_QUEUED;
                            updateToBroadcast = 1;
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            numDownloadsFound++;
                            break;
                    }

                    cursor.close();
                }

                // Mark download progress status: NOT started or IN_PROGESS
                if (numDownloadsFound > 0 && status != DOWNLOAD_STATUS_QUEUED)
                    status = DOWNLOAD_STATUS_PROGRESS;
                else if (status != DOWNLOAD_STATUS_QUEUED)
                    status = DOWNLOAD_STATUS_STARTED;

                // Sizes are trusted only when every id was found in one of the four counted
                // states; a pending request sends both sizes to -1 below.
                if (numDownloads > 0 && numDownloadsFound == numDownloads) {
                    totalSize = latestTotalSize;

                    if (numDownloadsSucceeded == numDownloads) { // download finished successfully
                        renameStreamFiles();
                        // The move starts only if none is already running, the files are not
                        // already on the SD card, the user chose SD storage and a card is
                        // available.
                        if (!isMovingToSD && !isOnSDCard() && useSDCardSetting() && isSDCardAvailable()) {
                            new MoveToSdTask(this).execute();
                        } else if (!isMovingToSD && (isOnSDCard() || !useSDCardSetting() || !isSDCardAvailable())) {
                            // Finishing in place sets the full size; the analytics event is sent
                            // once, guarded by readyToPlay.
                            downloadedSize = totalSize;
                            status = DOWNLOAD_STATUS_COMPLETED;

                            if (!readyToPlay) {
                                HashMap<String, Object> data = new HashMap<>();
                                data.put("content.title", title);
                                data.put("content.contentId", contentId);
                                AnalyticsTracker.trackActionWithData("download.complete", data);
                                readyToPlay = true;
                            }
                        } else if (isMovingToSD) {
                            // was last reported in MoveToSdTask#onPreExecute
                            status = DOWNLOAD_STATUS_PROGRESS;
                            readyToPlay = false;
                        }
                    } else {
                        // Not all succeeded yet: progress comes from the visible request.
                        downloadedSize = latestDownloadedSize;
                    }
                } else {
                    totalSize = -1;
                    downloadedSize = -1;
                }

                // downloads in failed, missing or paused states
                if (numDownloadsStopped > 0 || numDownloadsNotFound > 0) {
                    status = DOWNLOAD_STATUS_STOPPED;
                }
                else if(numDownloadsPaused > 0) {
                    status = DOWNLOAD_STATUS_QUEUED;
                }
            }

            // VideoDownloadManager is not broadcast to from here; only the native handler hears
            // about changes made in this method.
            boolean updateToDispatch = (updateToBroadcast != 0 || (oldStatus != status));
            if (updateToDispatch) {
                if (VuNativeHandler.getInstance().isReady()) {
                    VuNativeHandler.getInstance().callDownloadStatus(this);
                }
            }

            return status;
        }
    }

    /**
     * Each getDownloadDirectory call recreates the folder before handing it to deleteRecursive.
     * contentPath is cleared afterward, so isValidForPlayback and renameStreamFiles need it set
     * again before use.
     */
    public void deleteAllFiles() {
        FileMover.deleteRecursive(getDownloadDirectory(false));

        boolean onSDCard = isOnSDCard();
        if (onSDCard) {
            FileMover.deleteRecursive(getDownloadDirectory(onSDCard));
        }

        FileMover.deleteRecursive(getDownloadDirectory(false));

        contentPath = null;
    }

    /**
     * Removes each id from DownloadManager immediately and once more 100 ms later on the main
     * looper. A mismatch between the ids held and those removed immediately is only logged. The
     * list is then emptied, so later updateDownloadStatus calls keep the current status.
     */
    public void cancelAllDownloads() {
        synchronized (this) {
            final DownloadManager dm = (DownloadManager) MainApp.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManagerIds != null) {
                int numIds = downloadManagerIds.size();
                int numRemoved = 0;
                for (Double refBox : downloadManagerIds) {
                    final Long ref = Math.round(refBox);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dm.remove(ref);
                        }
                    }, 100);
                    numRemoved += dm.remove(ref);
                }

                if (numRemoved != numIds) {
                    Log.w("VideoDownload", "cancelAllDownloads failure!");
                }

                downloadManagerIds.clear();
            }
        }
    }

    /**
     * Usable bytes on the volume of the chosen folder. The folder must resolve, which requires a
     * non-empty folderName.
     */
    public long getFreeSpace(boolean onSDCard) {
        File downloadDir = getDownloadDirectory(onSDCard);
        return downloadDir.getUsableSpace();
    }

    /**
     * @return bytesTransferred
     */
    public Long moveFilesToSDCard(FileMover.ProgressListener progressListener) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("content.title", title);
        data.put("content.contentId", contentId);
        AnalyticsTracker.trackActionWithData("download.moveStart", data);

        File localDir = getDownloadDirectory(false);
        File extDir = getDownloadDirectory(true);
        if (extDir != null && localDir != null) {
            // If the SD volume has less free space than the source, the && stops before
            // copyRecursive, so nothing is copied.
            long sourceSize = FileMover.sizeOf(localDir);
            if (extDir.getFreeSpace() >= sourceSize &&
                    0 < FileMover.copyRecursive(localDir, extDir, sourceSize, 0L, progressListener)) {
                // contentPath is switched to the SD copy before the internal folder is deleted. It
                // stays on the SD copy even when the delete fails and ERROR_FILE_ERROR is set.
                contentPath = getMpdFile(true).getPath();
                // Only after a full delete of the internal folder does the move count as
                // successful.
                if (FileMover.deleteRecursive(localDir)) {
                    reason = DOWNLOAD_STATUS_REASON_UNKNOWN;
                    HashMap<String, Object> data2 = new HashMap<>();
                    data2.put("content.title", title);
                    data2.put("content.contentId", contentId);
                    AnalyticsTracker.trackActionWithData("download.moveComplete", data2);
                    return sourceSize;
                }

                reason = DownloadManager.ERROR_FILE_ERROR;
            } else {
                // A user-cancelled copy is reported with the out-of-space reason and as completed,
                // so shouldShowSDCardWarning also fires for it.
                if (progressListener != null && progressListener.isCancelled()) {
                    reason = DOWNLOAD_STATUS_REASON_FAILOUTOFSPACE;
                    status = DOWNLOAD_STATUS_COMPLETED;
                    VideoDownloadManager.getInstance().broadcastStatusChange(this);
                } else {
                    reason = DownloadManager.ERROR_INSUFFICIENT_SPACE;
                    AnalyticsTracker.trackError(null, contentUrl, "download.error", "low impact", 1006, "Could not move files to SD card.", true);
                }
                // The partial SD copy is removed; the internal files and contentPath stay as they
                // were, so playback continues from internal storage.
                FileMover.deleteRecursive(extDir);
            }
        } else {
            reason = DOWNLOAD_STATUS_REASON_FILENOTFOUND;
            status = DOWNLOAD_STATUS_COMPLETED;
            AnalyticsTracker.trackError(null, contentUrl, "download.error", "low impact", DOWNLOAD_STATUS_REASON_FILENOTFOUND, "Failed to find download folder. downloadFolder: " + localDir + " sdCardDownloadFolder: " + extDir, true);
        }
        return 0L;
    }

    /**
     * True only when a card is available and dash.mpd exists in its download folder; the call
     * creates that folder if it is missing.
     */
    public boolean isOnSDCard() {
        if (!isSDCardAvailable()) {
            return false;
        }

        File inFile = getMpdFile(true);
        if (inFile != null) {
            return inFile.exists();
        }
        return false;
    }

    /**
     * Requires a second external files directory that is non-null and, when both exist, has a
     * different path from the primary one (compared ignoring case). The mounted state checked is
     * that of primary external storage.
     */
    public static boolean isSDCardAvailable() {
        Context context = MainApp.getAppContext();

        File localFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File[] externalFolders = context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
        boolean sdCardAvailable = false;

        if (externalFolders.length > 1
                && localFolder != null
                && externalFolders[1] != null) {
            if (localFolder.exists() && externalFolders[1].exists()) {
                String pathSD = externalFolders[1].getAbsolutePath();
                if (localFolder.getAbsolutePath().equalsIgnoreCase(pathSD)) {
                    return false;
                }
            }
            sdCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        }

        return sdCardAvailable;
    }

    /**
     * Off unless the user enabled SD card storage in settings.
     */
    public boolean useSDCardSetting() {
        Context context = MainApp.getAppContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useSDCard = sharedPref.getBoolean("setting_download_to_sd_card", false);
        return useSDCard;
    }

    /**
     * Set after a move failed for space, cancellation or a missing folder, and only while the user
     * still has SD storage enabled.
     */
    public boolean shouldShowSDCardWarning() {
        return  status == DOWNLOAD_STATUS_COMPLETED &&
                (DownloadManager.ERROR_INSUFFICIENT_SPACE == reason || DOWNLOAD_STATUS_REASON_FAILOUTOFSPACE == reason || DOWNLOAD_STATUS_REASON_FILENOTFOUND == reason) &&
                useSDCardSetting();
    }

    /**
     * True after the copy to the SD card succeeded but the internal folder could not be fully
     * deleted.
     */
    public boolean couldNotDeleteFilesOnMove() {
        return  status == DOWNLOAD_STATUS_COMPLETED &&
                (DownloadManager.ERROR_FILE_ERROR == reason) &&
                useSDCardSetting();
    }

    Boolean isMoving = false;
    /**
     * Raised by the MoveToSdTask constructor and lowered in onPostExecute and onCancelled. While
     * true, renameStreamFiles does nothing and updateDownloadStatus starts no second move.
     */
    public Boolean isMovingToSD = false;
}
