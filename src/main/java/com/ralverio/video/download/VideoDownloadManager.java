/*
 * Keeps one shared list of VideoDownload records for the signed-in account and runs each
 * download's lifecycle: begin, refresh, cancel, delete, retry and play. The list is saved as Gson
 * JSON in default shared preferences under "VideoDownloads_" plus the hashed account id. Status
 * changes flow from refreshDownload into notifyStatusChanged, which saves, then shows a
 * notification or dialog, then logs analytics, and into broadcastStatusChange, which sends a
 * package-scoped intent carrying the contentId. The Activity passed to setActivity is shared state
 * used for dialogs, notifications, broadcasts and starting the player, so it must be set before
 * those paths run. Playback either hands the item to a connected cast session, or checks local
 * files, prunes the Wasabi license store and starts PlayerActivity.
 */
package com.ralverio.video.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.adobe.mobile.Config;
import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.licensestore.License;
import com.intertrust.wasabi.licensestore.LicenseStore;
import com.ralverio.video.CastNativeHandler;
import com.ralverio.video.MainActivity;
import com.ralverio.video.MainApp;
import com.ralverio.video.MyDownloadsActivity;
import com.ralverio.video.PlayerActivity;
import com.ralverio.video.R;
import com.ralverio.video.VuNativeHandler;
import com.ralverio.video.util.AnalyticsTracker;
import com.ralverio.video.util.AnalyticsEventTracker;

import java.io.File;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import io.fabric.sdk.android.Fabric;

public class VideoDownloadManager
{
	/**
	 * Cached hashed account id. A null or empty value makes getHashedAccountId reload it from
	 * preferences, and the value forms the suffix of the storage key.
	 */
	private String hashedAccountId = null;
	/**
	 * The error dialog currently shown by showMessageDialog. While it is non-null,
	 * handleDownloadError shows nothing; the dismiss listeners set it back to null.
	 */
	private AlertDialog dialog = null;
	/**
	 * Used to show dialogs and notifications, send broadcasts and start the player; only
	 * playDownload checks it for null.
	 */
	private Activity activity;
	/**
	 * The download list for the current account; restoreDownloads replaces the list object rather
	 * than clearing it.
	 */
	private ArrayList<VideoDownload> downloads = new ArrayList<VideoDownload>();
	private static VideoDownloadManager instance = null;

	private VideoDownloadManager()
	{
	}

	/**
	 * Creates the single shared instance on first call; the private constructor keeps other code
	 * from making more.
	 */
	public static VideoDownloadManager getInstance()
	{
		if (instance == null)
		{
			instance = new VideoDownloadManager();
		}
		return instance;
	}
	
	private void storeAccountId(String accountId)
	{
		// The id is kept in memory in every case, but only a non-empty id is also given to the
		// Adobe Config and, when Fabric is initialized, to Crashlytics.
		hashedAccountId = accountId;
		if (accountId != null && ! accountId.isEmpty())
		{
			Config.setUserIdentifier(accountId);

			if (Fabric.isInitialized()) {
				// Set the user identifier to be the local account ID.
				Crashlytics.setUserIdentifier(accountId);
			}				
		}

		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());
		SharedPreferences.Editor editor = sPrefs.edit();
		// A null id is still written; SharedPreferences treats putString with null as removal, so
		// a later getHashedAccountId reads back "".
		editor.putString("hashedAccountId", accountId);
		// apply writes asynchronously, unlike saveDownloads, which uses commit.
		editor.apply();		
	}
	
	private void showDownloadNotification(VideoDownload download)
	{
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		// The thumbnail is read from the SD card or internal location according to isOnSDCard.
		String thumbFileName = download.getThumbnailFile(download.isOnSDCard()).getAbsolutePath();
		// decodeFile returns null for a missing or unreadable file, which leaves the notification
		// without a large icon.
		Bitmap largeIcon = BitmapFactory.decodeFile(thumbFileName, new BitmapFactory.Options());

		// Index 0 is used as the title and index 1 as the body text, both here and in the expanded
		// big-text style.
		final String[] titleMessage = download.notificationTitleMessage();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);
		builder.setSmallIcon(R.mipmap.ic_launcher);
		builder.setLargeIcon(largeIcon);
		builder.setAutoCancel(true);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);

		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(titleMessage[1]);
		builder.setStyle(style);

		builder.setContentTitle(titleMessage[0]);
		builder.setContentText(titleMessage[1]);
		
		// Tapping opens My Downloads with a boolean extra marking that it came from the
		// notification; the stack builder adds the parent screens so Back behaves as a normal
		// navigation.
		Intent resultIntent = new Intent(activity, MyDownloadsActivity.class);
		resultIntent.putExtra("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED", true);
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
        stackBuilder.addParentStack(MyDownloadsActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		Notification notification = builder.build();
		// Vibration is added by OR-ing the default flag into the built notification, on top of the
		// sound set on the builder.
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// Tagged by contentId with id 0, so a later notification for the same download replaces
		// the earlier one instead of stacking.
		notificationManager.notify(download.contentId, 0, notification);
	}

	private void showDownloadDialog(final VideoDownload download)
	{
		// Runs first so any out-of-space or error dialog is queued. The early returns below then
		// keep the completion dialog from appearing on top of it.
		handleDownloadError(download);

		// Don't display a dialog window while on the my downloads screen...
		if (MainApp.getCurrentActivity().getClass() == MyDownloadsActivity.class)
			return;

		// The out of space message was already shown for this download.
		// Avoid showing the download complete message.
		if (VideoDownload.DOWNLOAD_STATUS_STOPPED == download.status && ( (DownloadManager.ERROR_INSUFFICIENT_SPACE == download.reason)))
		{
			return;
		}
		
		// When the SD card warning applies, no completion dialog is shown here.
		if (download.shouldShowSDCardWarning())
		{
		    return;
		}

		// Title and message are read on the calling thread, but the dialog itself must be built on
		// the UI thread, hence runOnUiThread.
		final String[] titleMessage = download.notificationTitleMessage();
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
				builder.setTitle(titleMessage[0]);
				builder.setMessage(titleMessage[1]);

				// "Downloads" opens the downloads screen through the native handler, and "OK" only
				// dismisses.
				builder.setPositiveButton(R.string.downloads, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						VuNativeHandler.getInstance().showDownloads();
					}
				});

				builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});

				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.show();
			}
		});
	}

	/*
	 * Save all downloads to disk.
	 */
	public void saveDownloads()
	{
		// Without an account id nothing is written and only a warning is logged; this happens
		// before switchAccount has stored an id.
		String accountId = getHashedAccountId();
		if (accountId != null && !accountId.isEmpty())
		{
			String key = "VideoDownloads_" + accountId;
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());
			SharedPreferences.Editor editor = sPrefs.edit();

			if (downloads != null && !downloads.isEmpty())
			{
				// The whole list is serialized as one JSON array, so every save rewrites all
				// records.
				String downloads_json = new Gson().toJson(downloads.toArray());
				editor.putString(key, downloads_json);
			}
			else
			{
				// An empty list is written as "[]" rather than left alone, so restoreDownloads
				// cannot bring back removed entries.
				editor.putString(key, "[]");
			}
			// commit writes synchronously; callers that hold the instance lock wait for the disk
			// write.
			editor.commit();
		}
		else
		{
			Log.w("VideoDownloadManager", "Trying to save download list with empty hashed account id!");
		}
	}

	/*
	 * Update the active Activity, used to show dialogs and send broadcasts.
	 */
	public void setActivity(Activity activity)
	{
		// Must be called before any dialog, notification, broadcast or playback path, since those
		// dereference this field directly.
		this.activity = activity;
	}

	/*
	 * Updates and stores the hashed account ID locally. If the account ID is different
	 * from before, restore the downloads for the new user. 
	 */
	public void switchAccount(String accountId)
	{
		// Acts when either id is null or the two differ. Example: "abc" then "abc" does nothing,
		// while "abc" then null stores null and restores an empty list, because getHashedAccountId
		// then yields "".
		if (hashedAccountId == null || accountId == null || ! hashedAccountId.contentEquals(accountId))
		{
			storeAccountId(accountId);
			if (accountId != null && ! accountId.isEmpty())
			{
				// The opt-out beacon is sent only for a real, non-empty account.
				VuNativeHandler.getInstance().sendOptOutBeacon();
			}
			// The previous account's list is replaced by whatever was saved for the new id.
			restoreDownloads();
		}
	}

	/*
	 * Show an informational dialog with the download's title and message.
	 */
	public void showDownloadInfoDialog(final VideoDownload download)
	{
		// Unlike showDownloadDialog, this builds the dialog on the calling thread, so callers must
		// already be on the UI thread.
		String[] titleMessage = download.notificationTitleMessage();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
		builder.setTitle(titleMessage[0]);
		builder.setMessage(titleMessage[1]);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});

		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.show();
	}

    /**
     * Report the final status of a completed download. This means the download is either
     * successful, failed, or deleted for some other reason beyond our control.
     */
    public void notifyStatusChanged(final VideoDownload download)
    {
        // Always store the download state
        saveDownloads();

        // Display download completion either in the Android notification bar or as a pop up dialog.
        if (MainApp.isMobileDevice()) {
            // Mobile devices get a system notification; other devices go through
            // showDownloadDialog and its error handling.
            showDownloadNotification(download);
        }
        else {
            // Display a pop up dialog.
            showDownloadDialog(download);
        }

        // Log an analytic for the failed downloads.
        if (VideoDownload.DOWNLOAD_STATUS_STOPPED == download.status && VideoDownload.DOWNLOAD_STATUS_REASON_CANCELED != download.reason) {
            // Only real failures are logged: a stop whose reason is the cancel reason is skipped.
            // status.isRetry carries movingToSdState, which beginDownload sets from the previous
            // reason.
            HashMap<String,Object> data = new HashMap<String, Object>();
            data.put("content.title", download.title);
            data.put("content.contentId", download.contentId);
            data.put("status.reason", download.reason);
            data.put("status.isRetry", download.movingToSdState);
            AnalyticsTracker.trackAction("download.failed", data);
        }
    }
	
	/**
	 * Begin the download of a new video, adding it to the download list if it isn't there yet.
	 */
	public VideoDownload beginDownload(final VideoDownload newDownload)
	{
        // The whole start sequence holds the instance lock, so refresh, cancel and delete calls
        // cannot interleave with it.
        synchronized (this) {

            HashMap<String, Object> contextData = new HashMap<String, Object>();
            contextData.put("content.title", newDownload.title);
            contextData.put("content.contentId", newDownload.contentId);
            AnalyticsTracker.trackAction("download.start", contextData);

            HashMap<String, String> eventProperties = new HashMap<>();
            eventProperties.put("contentTitle", newDownload.title);

            AnalyticsEventTracker.trackEvent("Download Initiated", eventProperties);


            // Cancel partial downloads on request
            newDownload.cancelAllDownloads();

            // Ensure no files from a previous attempt remain.
            newDownload.deleteAllFiles();

            // Read before status is overwritten and while reason still holds the previous
            // attempt's value. Example: reason CANCELED gives true, and ERROR_INSUFFICIENT_SPACE
            // gives false.
            newDownload.movingToSdState = (newDownload.reason == VideoDownload.DOWNLOAD_STATUS_REASON_CANCELED);


            // Mark the status as started and leave reason blank.
            newDownload.status = VideoDownload.DOWNLOAD_STATUS_STARTED;

            // A record already matching contentId or hdContentId keeps a second entry from being
            // added; addDownload saves the list at once.
            VideoDownload existingDownload = findDownloadByContentId(newDownload.contentId);
            if (existingDownload == null) {
                addDownload(newDownload);
            }

            // Starts fetching the presentation description and the thumbnail for the new attempt.
            newDownload.downloadMediaPresentationDescription();
            newDownload.downloadThumbnailImage(null);

            // Get our index in the downloads array list.
            int index = indexOfDownload(newDownload);
            // Refresh the status
            refreshDownload(index);

            // refreshDownload broadcasts only when something changed or the index is valid, so
            // this explicit broadcast makes sure listeners see the started state.
            broadcastStatusChange(newDownload);

            return newDownload;
        }
	}

	public void refreshAllDownloads()
	{
        // Refreshes entries in list order; the lock is re-entrant, so each refreshDownload can
        // take it again.
        synchronized (this) {
            for (int i = 0; i < downloads.size(); ++i) {
                refreshDownload(i);
            }
        }
	}


    /**
     * Replace the existing download with the given instance
     */
    public void replaceDownload(int index, VideoDownload download)
    {
        // Out-of-range indexes, including -1 from indexOfDownload, are ignored without saving; a
        // valid replacement is saved at once.
        if( index >= 0 && index<downloads.size() )
        {
            downloads.set(index, download);
            saveDownloads();
        }
    }

	/**
	 * Refresh the status of the download at the given index.
	 *
	 * @param index int of the download to be refreshed.
	 * @return the new status, or -1 if it could not be refreshed.
	 */
	public int refreshDownload(int index)
	{
        synchronized (this) {
            // Returns -1 for a bad index or a null entry, and also when updateDownloadStatus
            // throws.
            if (index < 0 || index >= downloads.size())
            	return -1;
            
            VideoDownload download = downloads.get(index);
            if (download == null)
                return -1;

            try {
                // Status and byte count are captured before the update so the changes can be
                // detected afterwards.
                int oldStatus = download.status;

                // save old state
                long oldDownloadedSize = download.downloadedSize;

                // Try to update download progress. 
                int newStatus = download.updateDownloadStatus();

                // If the download is finished (not in-progress) notify about the new status.
                if ( ! download.downloadActive()) {
                    // Notification fires once per transition out of the active states. Example:
                    // PROGRESS to COMPLETED notifies, and a later COMPLETED to COMPLETED refresh
                    // does not.
                    if (newStatus != oldStatus) {
                        notifyStatusChanged(download);
                    }
                }

                // Broadcast download progress even in the same status.
                if (newStatus != oldStatus || oldDownloadedSize != download.downloadedSize || (VideoDownload.DOWNLOAD_STATUS_COMPLETED == newStatus && download.isActiveRental()) ) {
                	// Broadcast happens on a status change, on any change in downloaded bytes, or
                	// on every refresh of a completed active rental even when nothing changed.
                	broadcastStatusChange(download);
                }

                return newStatus;
            }
            catch (Exception e) {
                // Exceptions are logged only by message and the method then returns -1.
                Log.e("VideoDownloadManager", "updateDownloadStatus() exception " + e.getMessage());
            }
            return -1;
        }
	}

	/**
	 * Send a broadcast to all interested parties to inform them
	 * that the status of the download changed.
	 */
	public void broadcastStatusChange(VideoDownload download)
	{
		if (null == download)
		{
			Log.w("VideoDownloadManager", "broadcastDownloadStatusChangeEvent() - null download!");
			return;
		}
		// The action is the canonical class name of VideoDownload, and setPackage limits delivery
		// to this app; the intent carries nothing but the contentId.
		String event = VideoDownload.class.getCanonicalName();

		Intent intent = new Intent( event );
		intent.setPackage(MainApp.getAppContext().getPackageName());

		intent.putExtra("contentId", download.contentId);
		activity.sendBroadcast(intent);
	}

	public void cancelIncompleteDownloads()
	{
        // Every entry whose status is not COMPLETED is canceled without analytics; entries stay in
        // the list.
        synchronized (this) {
            VideoDownload download;
            for (int i = 0; i < downloads.size(); ++i) {
                download = downloads.get(i);
                if (download.status != VideoDownload.DOWNLOAD_STATUS_COMPLETED) {
                    cancelDownload(download.contentId, false);
                }
            }
        }
	}

	/*
	 * Mark the download as canceled by the user and tell the download manager
	 * to cancel the partial download.
	 */
	public boolean cancelDownload(String hashedContentId, boolean sendAnalytic)
	{
        synchronized (this) {
            boolean result = false;
            // A null or empty id returns false without touching anything.
            if (hashedContentId == null || hashedContentId.isEmpty()) {
                return result;
            }

            VideoDownload existingDownload = null;

            for (int i = 0; i < downloads.size(); ++i) {
                VideoDownload download = downloads.get(i);
                // Matches on contentId only, unlike findDownloadByContentId, which also accepts
                // hdContentId.
                if (download.contentId.contentEquals(hashedContentId)) {
                    existingDownload = download;
                    break;
                }
            }

            if (existingDownload != null)
            {
                // The previous status is kept so the analytics event reports the state the cancel
                // interrupted.
                int oldStatus = existingDownload.status;

                // Mark the status as canceled and set reason as canceled by user.
                existingDownload.status = VideoDownload.DOWNLOAD_STATUS_STOPPED;
                // This reason is what notifyStatusChanged excludes from failure analytics and what
                // beginDownload reads to set movingToSdState.
                existingDownload.reason = VideoDownload.DOWNLOAD_STATUS_REASON_CANCELED;

                if (VuNativeHandler.getInstance().isReady()) {
                    VuNativeHandler.getInstance().callDownloadStatus(existingDownload);
                }

                if (sendAnalytic) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("content.title", existingDownload.title);
                    data.put("content.contentId", existingDownload.contentId);
                    // The long multiply avoids int overflow. Example: 350,000,000 of 700,000,000
                    // bytes gives 35,000,000,000 / 700,000,000 = 50; a total size of 0 gives 0
                    // instead of dividing by zero.
                    data.put("download.progress_percentage", (existingDownload.totalSize > 0) ? (int) (existingDownload.downloadedSize * 100L / existingDownload.totalSize) : 0);
                    data.put("status.reason", oldStatus);
                    AnalyticsTracker.trackAction("download.canceled", data);
                }

                // Cancel all downloads (even in cases of partial or failed)
                existingDownload.cancelAllDownloads();

                // Let others know we've canceled our status.
                broadcastStatusChange(existingDownload);

                result = true;
            }
            return result;
        }
	}

	/*
	 * Return whether or not we're currently downloading any content.
	 */
	public boolean hasActiveDownloads()
	{
		VideoDownload download;
		for (int i = 0; i < downloads.size(); ++i)
		{
			download = downloads.get(i);
			if (null == download) 
			{
				continue;
			}

            // STARTED, PROGRESS and QUEUED count as active; null entries are skipped and the list
            // is read without the lock.
            if ((VideoDownload.DOWNLOAD_STATUS_STARTED == download.status) || (VideoDownload.DOWNLOAD_STATUS_PROGRESS == download.status) || (VideoDownload.DOWNLOAD_STATUS_QUEUED == download.status) )
            {
                return true;
            }
		}
		return false;
	}
    

    @SuppressLint("StringFormatInvalid")
	public void handleDownloadError(final VideoDownload download)
    {
        // Handles four cases in order, and each one ends the method. Nothing is shown while an
        // earlier error dialog is still open.
        if (download == null) 
    		return;
        if (dialog != null) 
        	return;

        // Case one: stopped with the DownloadManager insufficient-space code. It gets a dialog
        // with only an OK button.
        if ((VideoDownload.DOWNLOAD_STATUS_STOPPED == download.status) && (DownloadManager.ERROR_INSUFFICIENT_SPACE == download.reason))
        {
            // Show a pop up dialog.
            activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
                    showMessageDialog(R.string.dialog_title_out_of_space_on_sd_card,
                            activity.getResources().getString(R.string.dialog_content_out_of_space_for_download), true);
				}
			});
            return;
        }


        // Case two: the insufficient-space code without a stopped status. The reason is rewritten
        // to FAILOUTOFSPACE first, so later passes no longer match this branch.
        if (DownloadManager.ERROR_INSUFFICIENT_SPACE ==  download.reason) {
            download.reason = VideoDownload.DOWNLOAD_STATUS_REASON_FAILOUTOFSPACE;

            // Calculate the message. If it's a TV show we need to include section information.
            String message = download.title;
            // A series gets the short TV title, built from episode, series, season, episode number
            // and the device country, in place of the plain title.
            if (download.seriesName != null && ! download.seriesName.isEmpty()) {
                String country = MainApp.getAppResources().getConfiguration().locale.getCountry();
                message = VuNativeHandler.tvShowTitleInShortFormat(download.episodeTitle, download.seriesName, download.seasonName, download.episodeNumber, country);
            }

            // The title is inserted into the resource string with String.format; the lint
            // suppression on the method covers this format call.
            final String finalMessage = String.format(activity.getResources().getString(R.string.dialog_content_out_of_space_on_sd_card), message);
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    // On My Downloads only an OK button is offered; elsewhere a button to open
                    // Downloads is added.
                    if (MainApp.getCurrentActivity().getClass() != MyDownloadsActivity.class) {
                        showMessageDialog(R.string.dialog_title_out_of_space_on_sd_card, finalMessage, false);
                    } else {
                        showMessageDialog(R.string.dialog_title_out_of_space_on_sd_card, finalMessage, true);
                    }
                    dialog.show();
                }
            });
            return;
         }

        // Case three: a file-not-found reason shows the copy-to-SD failure text without its first
        // word.
        if (VideoDownload.DOWNLOAD_STATUS_REASON_FILENOTFOUND == download.reason)
        {
            activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
                    String errorMessage = activity.getResources().getString(R.string.mydownloads_status_copy_to_sd_failed);
                    // Drop the first word of the status text.
                    String contentErrorMessage = errorMessage.substring(errorMessage.indexOf(' ')+1);

                    if (MainApp.getCurrentActivity().getClass() != MyDownloadsActivity.class) {
                        showMessageDialog(R.string.dialog_title_download_error, contentErrorMessage, false);
                    } else {
                        showMessageDialog(R.string.dialog_title_download_error, contentErrorMessage, true);
                    }
                    dialog.show();
				}
			});
        	return;
        }

        // Case four: files left in main memory after a move to SD are logged once as a low-impact
        // error with the content URL and current reason.
        if (download.couldNotDeleteFilesOnMove())
        {
            String category = "low impact";
            String eventMessage = "Could not delete files in main memory after move to SD card.";
            AnalyticsTracker.trackError(null, download.contentUrl, "download.error", category, download.reason, eventMessage, true);

            // Ensure we only send it once
            download.reason = VideoDownload.DOWNLOAD_STATUS_REASON_UNKNOWN;
        	return;
        }

    }

    /**
     * With false the dialog gets OK plus a Downloads button; with true it gets OK only. Both store
     * the shown dialog in the field, and dismissal clears it, which lets handleDownloadError show
     * again. All callers here run it on the UI thread.
     */
    private void showMessageDialog(int titleId, String messageString, boolean shouldReturnDownloads)
    {
        if (shouldReturnDownloads == false)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
            builder.setTitle(titleId);
            builder.setMessage(messageString);

            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                }
            });

            builder.setPositiveButton(R.string.downloads, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    VuNativeHandler.getInstance().showDownloads();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    VideoDownloadManager.this.dialog = null;
                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            dialog = builder.show();
        }
        else
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
            builder.setTitle(titleId);
            builder.setMessage(messageString);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    VideoDownloadManager.this.dialog = null;
                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            dialog = builder.show();
        }

    }

    /*
     * Returns the number of downloads in the download list.
     */
    public int getDownloadCount()
    {
		// Reads the size without the lock.
		return downloads.size();
    }


    /**
     * Remove the download with the given content path and delete all files that the VideoDownload object references.
     */
    public boolean deleteDownload(String contentPath, boolean sendAnalytic)
    {
        // Same as the private overload but with no follow-up action after deletion.
        return deleteDownload(contentPath, sendAnalytic, null);
    }

    /**
     * Retries a download: the old attempt is deleted first, and the same download begins again
     * only once that deletion has finished in the background, so its late status 3 and file
     * removal cannot hit the new attempt. Without anything to delete it begins at once.
     */
    public void retryDownload(final VideoDownload download)
    {
        // The same object is passed back to beginDownload, so its contentPath and metadata carry
        // over to the new attempt.
        Runnable begin = new Runnable()
        {
            @Override
            public void run()
            {
                beginDownload(download);
            }
        };
        // A false result means nothing matched the path or nothing was removed; the download then
        // starts right away on the current thread.
        if (!deleteDownload(download.contentPath, false, begin))
        {
            begin.run();
        }
    }

    private boolean deleteDownload(String contentPath, boolean sendAnalytic, Runnable afterDelete)
    {
        synchronized (this) {
            boolean result = false;
            // Empty or null paths return false; afterDelete is passed on only when a matching
            // record exists.
            if (contentPath == null || contentPath.isEmpty()) {
                return result;
            }

            VideoDownload existingDownload = findDownloadByPath(contentPath);

            if (existingDownload != null) {
                if (sendAnalytic) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("content.title", existingDownload.title);
                    data.put("content.contentId", existingDownload.contentId);
                    // Same integer percentage calculation as in cancelDownload; zero total size
                    // reports 0.
                    data.put("download.progress_percentage", (existingDownload.totalSize > 0) ? (int) (existingDownload.downloadedSize * 100L / existingDownload.totalSize) : 0);
                    // The current status is sent under status.reason, matching the cancel event's
                    // layout.
                    data.put("status.reason", existingDownload.status);
                    AnalyticsTracker.trackAction("download.deleted", data);
                }
                result = removeAndDeleteDownload(existingDownload, afterDelete);
            }
            return result;
        }
    }
	
	/**
	 * Find the index of the VideoDownload object in the video downloads array
	 * list.
	 *
	 * @param download VideoDownload download object
	 * @return	index (int)
	 * 	The index of the download object in the video downloads array list.
	 */
	public int indexOfDownload(VideoDownload download)
	{
		// Uses List.indexOf, so the match goes through equals and -1 means not present.
		return downloads.indexOf(download);
	}
	
	/**
	 * Locate the VideoDownload in the downloads arraylist based on contentId or HD content ID.
	 */
	public VideoDownload findDownloadByContentId(String contentId)
	{
		// Null or empty ids return null immediately.
		if (contentId == null || contentId.isEmpty())
		{
			return null;
		}
		
		for (int i = 0; i < downloads.size(); i++)
		{
			VideoDownload download = downloads.get(i);
			if (download.contentId.equals(contentId))
			{
				return download;
			}
			// Each entry is checked on contentId and then on hdContentId, so the first entry in
			// list order that matches either one wins.
			if (download.hdContentId!=null && download.hdContentId.equals(contentId))
			{
				return download;
			}
		}

		return null;
	}
	
	/**
	 * Find the video download with the given filesystem path.
	 * @param path
	 * @return VideoDownload
	 * 	The download for the video at the given filesystem path.
	 */
	public VideoDownload findDownloadByPath(String path)
	{
		VideoDownload download;
		for (int i = 0; i < downloads.size(); i++)
		{
			download = downloads.get(i);
			if (null == download)
			{
				continue;
			}
			// A null path or a null stored path never matches; contentEquals compares the
			// characters.
			if ((download.contentPath != null) && (path != null) &&
					(download.contentPath.contentEquals(path)))
			{
				return download;
			}
		}
		return null;
	}
	
	public VideoDownload findDownloadByLicenseId(int licenseId)
	{
		VideoDownload download;
		for (int i=0;i<downloads.size();i++)
		{
			download = downloads.get(i);
			// Returns the first entry with this license id. playDownload uses it to decide whether
			// a stored license still belongs to any download.
			if (download.licenseId==licenseId)
				return download;
		}
		
		return null;	
	}

	public int findIndexByDownloadManagerId(long downloadManagerId)
	{
		// Negative ids return -1 at once; otherwise the id is widened to double for
		// hasDownloadManagerId.
		if (downloadManagerId >= 0)
		{
			for (int i = 0; i < downloads.size(); ++i)
			{
				VideoDownload download = downloads.get(i);
				if (download.hasDownloadManagerId((double) downloadManagerId))
				{
					return i;
				}
			}
		}
		return -1;
	}
	
    public VideoDownload getDownload(int index)
    {
    	// Bounds-checked: any index outside 0..size-1 yields null.
    	if( index>=0 && index<downloads.size())
    	{
			return downloads.get(index);  		
    	}
    	
    	return null;
    }
	
	public Object[] getDownloadsArray()
	{
        synchronized (this) {
            // Every entry is refreshed first, which may fire notifications and broadcasts; the
            // returned array is a snapshot taken afterwards.
            refreshAllDownloads();
            return downloads.toArray();
        }
	}
	
	// Restore the downloads array list from disk.
	public void restoreDownloads()
	{
		String accountId = getHashedAccountId();
		
		// Each branch installs a fresh list: parsed from storage, empty when no key is stored, or
		// empty with a warning when there is no account id.
		if (accountId != null && !accountId.isEmpty())
		{
			String key = "VideoDownloads_" + accountId;
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());
			String value = defaultSharedPreferences.getString(key, null);
			if (value != null)
			{
				// Parses the JSON array written by saveDownloads back into VideoDownload objects.
				VideoDownload[] array = new Gson().fromJson(value, VideoDownload[].class);
				downloads = new ArrayList<VideoDownload>();
				Collections.addAll(downloads, array);
			}
			else
			{
				downloads = new ArrayList<VideoDownload>();
			}

	
		}
		else
		{
			downloads = new ArrayList<VideoDownload>();
			Log.w("VideoDownloadManager", "Trying to restore download list with empty hashed account id!");
		}
		
	}

	/*
	 * Return hashedAccountId retrieved from the in-memory variable or from local persistence.
	 */
	public String getHashedAccountId() {
		// Reloads whenever the cached value is empty. The "" default is cached but still counts as
		// empty, so every call rereads preferences until an id is stored.
		if (hashedAccountId == null || hashedAccountId.isEmpty())
		{
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());
			hashedAccountId = sPrefs.getString("hashedAccountId", "");
		}
		return hashedAccountId;
	}
	
    /**
     * Remove the download and delete all files that the VideoDownload object references.
     */
    public boolean removeAndDeleteDownload(final VideoDownload download)
    {
        return removeAndDeleteDownload(download, null);
    }

    /**
     * List removal and the broadcast happen at once on the caller's thread. Stopping, the native
     * status callback, canceling transfers and deleting files run in the background, and
     * afterDelete runs on the UI thread only after the files are gone.
     */
    private boolean removeAndDeleteDownload(final VideoDownload download, final Runnable afterDelete)
    {
        // Remove the files in a separate thread
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... voids)
            {
                // Status is set to STOPPED before the native handler is told, so it reports the
                // stopped state.
                download.status = VideoDownload.DOWNLOAD_STATUS_STOPPED;

                if (VuNativeHandler.getInstance().isReady()) {
                    VuNativeHandler.getInstance().callDownloadStatus(download);
                }

                download.cancelAllDownloads();
                download.deleteAllFiles();

                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                // afterDelete runs only after cancelAllDownloads and deleteAllFiles have returned,
                // which is what retryDownload relies on.
                if (afterDelete != null)
                {
                    afterDelete.run();
                }
            }
        }.execute();

        // The broadcast is sent only if the record was actually in the list; the returned flag
        // tells callers the same.
        if (removeDownload(download)) 
        {
            broadcastStatusChange(download);
            return true;
        }
        return false;
    }

    /**
     * Remove the VideoDownload object from the download list.
     */
    private boolean removeDownload(VideoDownload download)
    {
        // Removal goes through equals, and the list is saved even when nothing was removed.
        boolean result = downloads.remove(download);
        saveDownloads();
        return result;
    }

    /**
     * Add the VideoDownload object to the download list.
     */
    private boolean addDownload(VideoDownload download)
    {
        // Appends at the end, so new downloads come last in list order and in the saved JSON.
        boolean result = downloads.add(download);
        saveDownloads();
        return result;
    }
	
	public void playDownload(final VideoDownload download, final String callbackName)
	{
        // The lock covers both paths. The cast check runs before the null and activity checks, and
        // locally only COMPLETED downloads are played; every other status falls through and does
        // nothing.
        synchronized (this) {

            // While a cast session is connected, a download goes to the cast device and none of
            // the local checks below apply. These include readyToPlay, status and file presence.
            // A non-empty hdContentId is preferred for cast.
            if (download != null && CastNativeHandler.getInstance().isConnected()) {
                String contentIdForCast;
                // A non-empty hdContentId is sent to the cast device; the plain contentId still
                // goes along as a second argument.
                if ((download.hdContentId != null) && (!download.hdContentId.isEmpty())) {
                    contentIdForCast = download.hdContentId;
                } else {
                    contentIdForCast = download.contentId;
                }

                final String contentId = download.contentId;
                final String title = download.title;
                final String imageUrl = download.imageUrl;
                // The stored position is multiplied by 1000 to give milliseconds. Example: 90
                // becomes 90,000.
                final long positionMillis = download.position * 1000L;

                Locale locale = MainApp.getAppResources().getConfiguration().locale;

                String subTitle = null;
                String episodeTitle = download.episodeTitle;
                String showName = download.seriesName;
                String showSeason = download.seasonName;
                long showEpisode = download.episodeNumber;

                String country = locale.getCountry();

                // Only the subtitle, index 1, is taken; the cast title stays the plain download
                // title, unlike local playback.
                String[] tvtitles = VuNativeHandler.tvShowTitles(episodeTitle, showName, showSeason, showEpisode, country);
                subTitle = tvtitles[1];

                final String finalContentId = contentIdForCast;
                final String finalSubTitle = subTitle;

                // loadMedia runs on the UI thread with the captured final values.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CastNativeHandler.getInstance().loadMedia(finalContentId, contentId, title, finalSubTitle, imageUrl, positionMillis, callbackName, null);
                    }
                });

                return;
            }

            if (download == null) {
                Log.e("VideoDownloadManager", "playDownload() download not found! ");
                return;
            }


            if (null == activity) {
                Log.e("VideoDownloadManager", "playDownload() activity is NULL!");
                return;
            }

            // Not ready or already stopped downloads return silently, with no dialog.
            if ((!download.readyToPlay) || (VideoDownload.DOWNLOAD_STATUS_STOPPED == download.status))
                return;

            switch (download.status) {
                case VideoDownload.DOWNLOAD_STATUS_COMPLETED: {
                    String marlinContentId = "";
                    Uri uri = Uri.fromFile(new File(download.contentPath));

                    // Missing files log a critical error and ask the user what to do. "Yes"
                    // deletes the download with analytics, while "No" or Back marks it stopped and
                    // not ready, so later plays return at the check above.
                    if (!download.isValidForPlayback()) {
                        AnalyticsTracker.trackError(null, download.contentUrl, "download.error", "critical", -3, "Could not locate downloaded files to play.", true);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
                        builder.setTitle(R.string.dialog_title_missing_content);
                        builder.setMessage(R.string.dialog_content_missing_content);

                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                deleteDownload(download.contentPath, true);
                            }
                        });

                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                download.status = VideoDownload.DOWNLOAD_STATUS_STOPPED;
                                download.readyToPlay = false;

                                broadcastStatusChange(download);
                            }
                        });

                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface arg0) {
                                Log.i("VideoDownloadManager", "user canceled w/ back button ");

                                download.status = VideoDownload.DOWNLOAD_STATUS_STOPPED;
                                download.readyToPlay = false;

                                broadcastStatusChange(download);

                            }
                        });
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.show();
                        return;
                    }

 
                    Intent intent = null;

                    LicenseStore store = null;

                    try {
                        ArrayList<Proxy> proxies = new ArrayList<Proxy>();
                        try {
                            // If the Wasabi layer cannot be initialized, playback is abandoned
                            // after logging.
                            MainApp.initWasabi(activity, proxies);
                        }
                        catch (ErrorCodeException e) {
                            Log.e("VideoDownloadManager", e.getMessage(), e);
                            return;
                        }

                        // The first-watch rental warning is cleared before the license lookup and
                        // player launch.
                        download.clearShowFirstWatchRentalWarning();

                        // Find asset content ids from given license id
                        store = new LicenseStore();
                        // Looks up the content ids bound to this download's license, then every
                        // license held for those ids.
                        String[] contentIds = store.findContentIdsByLicense(download.licenseId);

                        License lics[] = store.findLicensesByContentIds(contentIds);

                        // For each license in the store check if the license is bound to one of the downloads.
                        for (License lic : lics) {
                            Log.i("VideoDownloadManager", "license info " + lic.toString());

                            // A license that is neither this download's nor bound to any other
                            // download is removed. getInstance() is this object, and the lookup
                            // re-enters the held lock.
                            if ((lic.getId() != download.licenseId) && (null == getInstance().findDownloadByLicenseId(lic.getId()))  ) {
                                // not bound to any download, thus remove the license.
                                store.removeLicense(lic.getId());
                            } else {
                                if (lic.getId() == download.licenseId) {
                                    // For this download's own license, the first content id
                                    // becomes the Marlin content id passed to the player.
                                    marlinContentId = contentIds[0];
                                }
                            }
                        }

                        store.close();
                    } catch (ErrorCodeException e) {
                        // A license store failure is only logged; playback still goes ahead, and
                        // marlinContentId may be left as "".
                        Log.e("VideoDownloadManager", "Failed to create License store: " + e.getLocalizedMessage());
                    }

                    Locale locale = MainApp.getAppResources().getConfiguration().locale;
                    String subTitle = "";
                    String title = download.title;

                    String showName = download.seriesName;
                    String episodeTitle = download.episodeTitle;
                    String showSeason = download.seasonName;
                    long showEpisode = download.episodeNumber;
                    
                    // Series get title and subtitle from tvShowTitles indices 0 and 1; other
                    // content keeps the plain title and an empty subtitle.
                    if (showName!=null && !showName.isEmpty())
                    {
                    	String country = locale.getCountry();

                    	String[] tvtitles = VuNativeHandler.tvShowTitles(episodeTitle, showName, showSeason,  showEpisode, country);
                        
                    	title = tvtitles[0];
                    	subTitle = tvtitles[1];
                    }

                    // The player gets a file URI for contentPath, the resume position in
                    // milliseconds, the saved audio and text track indexes and the Marlin id; the
                    // token extra is always empty here.
                    intent = new Intent(activity, PlayerActivity.class).setData(uri)
                            .putExtra("player_content_id", download.contentId)
                            .putExtra("cast_hd_content_id", download.hdContentId)
                            .putExtra("player_content_type", 101)
                            .putExtra("player_callback_name", callbackName)
                            .putExtra("player_subtitle_text", subTitle)
                            .putExtra("player_image_url", download.imageUrl)
                            .putExtra("player_title_text", title)
                            .putExtra("player_hbs_token", "")
                            .putExtra("player_hbs_content_id", download.contentId)
                            .putExtra("player_position", download.position * 1000L)
                            .putExtra("player_lang_code", locale.getLanguage())
                            .putExtra("player_audio_track_index", download.audioTrackIdx)
                            .putExtra("player_text_track_index", download.textTrackIdx)
                            .putExtra("player_marlin_content_id", marlinContentId);

                    // Started for a result with MainActivity.REQUEST_PLAYER as the request code.
                    activity.startActivityForResult(intent, MainActivity.REQUEST_PLAYER);      

                    if (download.isActiveRental()) {
                        // Once played, the rental expires at the end of the viewing window unless less time remains.
                        Date now = new Date();
                        long timeNow = now.getTime();
                        long currentTimeRemaining = download.rentalTimeRemainingInMillisec();
                        // lastUpdateTime is multiplied as hours. Example: 48 gives 172,800,000 ms;
                        // with 5 days left the expiry moves to now plus 48 hours, and with 10
                        // hours left it stays unchanged.
                        long rentTimeInMillisec = download.lastUpdateTime * 3600L * 1000L;
                        if (currentTimeRemaining > rentTimeInMillisec) {
                            download.setExpirationDate(new Date(timeNow + rentTimeInMillisec));
                            int downloadIndex = indexOfDownload(download);
                            // Writing the record back at its own index saves the new expiry; an
                            // index of -1 would skip the save.
                            replaceDownload(downloadIndex, download);
                        }
                    }

                    break;
                }
            }
        }
	}
}
