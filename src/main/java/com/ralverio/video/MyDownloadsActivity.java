/*
 * Shows the downloaded videos in a grid and keeps each cell's status, progress and rental text
 * current. The adapter reads rows straight from the VideoDownloadManager singleton in reverse
 * index order and builds every cell through updateRowView and bindRowStatus. Each options icon
 * gets an OptionsClickListener that holds that cell's download. While the screen is resumed, a
 * Timer runs pollDownloads every 5 seconds to refresh active downloads and rentals, and three
 * broadcast receivers refresh downloads or the grid, restart polling or mark the screen offline.
 * onResume registers the receivers and starts polling; onPause stops polling, saves, and
 * unregisters them, so the two must stay paired.
 */
package com.ralverio.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.ralverio.video.download.VideoDownload;
import com.ralverio.video.download.VideoDownloadManager;
import com.ralverio.video.util.AnalyticsTracker;
import com.ralverio.video.util.FileMover;

import java.io.File;
import java.text.DateFormat;
import java.util.Timer;
import java.util.TimerTask;

public class MyDownloadsActivity extends AppCompatActivity
{
	/**
	 * Decides whether the cast menu item is shown.
	 */
	private CastNativeHandler castHandler;

	private GridView gridView;
	private DownloadAdapter adapter;
	private ActionBar actionBar;
	/**
	 * Non-null only while polling runs. startPolling and stopPolling change it under the
	 * activity's lock, and the download-change receiver checks it for null so that it does not
	 * restart a timer that is already running.
	 */
	private Timer refreshTimer;
	/**
	 * Set when connectivity is lost, so that the next poll stops the timer. startPolling clears it
	 * again.
	 */
	private boolean needsReload;
	/**
	 * Passed to setDisplayHomeAsUpEnabled on every connectivity change.
	 */
	private boolean taskRoot = true;
	private TextView emptyDescriptionView;
	private ImageView loadingIndicator;
	/**
	 * True after a disconnect broadcast. onCreate and onResume read it to keep the empty
	 * description hidden.
	 */
	private boolean offline=false;
	/**
	 * The latest move task. Its cancel buttons and its progress listener reach the task through
	 * this field.
	 */
	private DownloadAdapter.MoveToSdTask moveTask;

	/**
	 * Receives the action named by VideoDownload's canonical class name, as registered in
	 * onResume, with a contentId extra.
	 */
	private final BroadcastReceiver downloadChangedReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null)
			{
				String contentId = intent.getStringExtra("contentId");

				final VideoDownload download = VideoDownloadManager.getInstance().findDownloadByContentId(contentId);
				if (download != null)
				{
					// For a known download, the grid is redrawn, and polling starts if that
					// download is active or an active rental and no timer runs yet.
					MyDownloadsActivity.this.runOnUiThread(new Runnable()
                    {
						public void run()
						{
							adapter.notifyDataSetChanged();
							if ((download.downloadActive() || download.isActiveRental()) && refreshTimer == null)
							{
								startPolling();
							}
						}
					});
				} else
				{
					// An unknown or missing content id still redraws the grid.
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (ConnectivityManager.CONNECTIVITY_ACTION.contentEquals(intent.getAction()))
			{
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if(cm != null)
				{
					NetworkInfo netInfo = cm.getActiveNetworkInfo();

					// A network that is connecting, or only available, counts as online here, just
					// as it does in onResume and the Up handler.
					if (netInfo != null && (netInfo.isConnectedOrConnecting() || netInfo.isAvailable()))
					{
						// refresh our list
						startPolling();
						// back online
						offline=false;
						if (emptyDescriptionView != null)
						{
							setEmptyDescriptionHidden(false);
						}
						if (actionBar != null)
						{
							// update the up navigation
							actionBar.setDisplayHomeAsUpEnabled(taskRoot);
						}

					}
					else
					{
						// disconnected; polling has to be restarted later
						needsReload = true;
						// and note we are offline
						offline=true;
						// hide the empty description while offline
						if (emptyDescriptionView != null)
						{
							setEmptyDescriptionHidden(true);
						}
						if (actionBar != null)
						{
							// update the up navigation
							actionBar.setDisplayHomeAsUpEnabled(taskRoot);
						}
					}
				}
			}
		}
	};

	private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The id defaults to -1 when the extra is missing. The manager maps the system
			// DownloadManager id to its own index, and refreshDownload uses that index.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			int index = VideoDownloadManager.getInstance().findIndexByDownloadManagerId(downloadId);
			VideoDownloadManager.getInstance().refreshDownload(index);
		}
	};


	/**
	 * Keeps no list of its own: the count and the items come from the manager on every call, so
	 * notifyDataSetChanged is enough after the manager changes.
	 */
	public class DownloadAdapter extends BaseAdapter
	{
		Activity activity = null;
		private LayoutInflater inflater = null;

		public DownloadAdapter(MyDownloadsActivity activity)
		{
			this.activity = activity;

			this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return VideoDownloadManager.getInstance().getDownloadCount();
		}

		@Override
		public Object getItem(int position)
		{
			// Positions run in reverse manager order. With 5 downloads, position 0 reads index 4
			// and position 4 reads index 0.
			return VideoDownloadManager.getInstance().getDownload(getCount() - position - 1);
		}

		@Override
		public long getItemId(int position)
		{
			// The id is the same manager index that getItem reads.
			return getCount() - position - 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A position past the current count, for example after the list shrank, yields no
			// view.
			if (position >= getCount())
				return null;

			// A recycled cell keeps the previous row's listeners, image and text, so updateRowView
			// rebinds every part of it.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.mydownloads_gridview_cell, parent, false);

			if (convertView == null)
				return null;

			//----- convertView is now the cell inflated initialized from the layout above -----
			updateRowView(position, convertView);

			return convertView;
		}

		public void moveToSdCard(VideoDownload download)
		{
			// Nothing happens unless the download is not already moving, its SD setting is on and
			// a card is available. The moving flag that MoveToSdTask's constructor sets blocks a
			// second move of the same download.
			if(!download.isMovingToSD && download.useSDCardSetting() && VideoDownload.isSDCardAvailable())
			{
				MyDownloadsActivity.this.moveTask = new MoveToSdTask(activity, download);
				MyDownloadsActivity.this.moveTask.execute();
			}
		}

		public void playDownload(final VideoDownload download)
		{
			// An expired rental returns here without playing.
			if (download.isExpiredRental())
				return;

			// Before the first watch of a rental, a warning is shown. OK plays the download;
			// Cancel and the back button do nothing.
			if (download.shouldShowFirstWatchRentalWarning())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);

				builder.setTitle(download.firstRentalPlaybackMsgTitle);
				builder.setMessage(download.firstRentalPlaybackMsgContent);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
					public void onClick(DialogInterface dialog, int i)
					{
						VideoDownloadManager.getInstance().playDownload(download, "");
					}
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
					public void onClick(DialogInterface dialog, int i)
					{
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
					}
				});

				builder.setIcon(android.R.drawable.ic_dialog_alert);

				builder.show();
			}
			else
			{
				VideoDownloadManager.getInstance().playDownload(download, "");
			}
		}

		public void updateRowView(int position, View convertView)
		{
			// This also returns when the activity's adapter field is still null.
			if (convertView == null || adapter == null)
			{
				return;
			}
			final VideoDownload download = (VideoDownload) getItem(position);

			if(download == null)
			{
				Log.w("MyDownloadsActivity", "updateRowView - null mDownload at index: " + position);
				return;
			}

			FrameLayout backdropView = (FrameLayout) convertView.findViewById(R.id.download_backdrop);
			if (backdropView != null)
			{
				// The whole cell plays on tap, but this listener is set only on cells whose layout
				// has the backdrop view.
				convertView.setOnClickListener(new View.OnClickListener()
                {

					public void onClick(View v)
					{
						playDownload(download);
					}

				});
			}

			ImageView thumbnailImageView = (ImageView) convertView.findViewById(R.id.download_thumbnail_imageview);
			// isOnSDCard chooses which storage location the thumbnail file is looked up in.
			File thumbnailFile = download.getThumbnailFile(download.isOnSDCard());
			if (thumbnailImageView != null)
			{
				if (thumbnailFile != null && thumbnailFile.exists())
					thumbnailImageView.setImageURI(Uri.fromFile(thumbnailFile));
				else
				{
					// The transparent placeholder clears an image left from a recycled cell while
					// the download fetches its thumbnail into this view.
					thumbnailImageView.setImageResource(android.R.color.transparent);
					download.downloadThumbnailImage(thumbnailImageView);
				}

				// A null tag lets the thumbnail tap play the download. A not-ready row sets a tag
				// instead, which blocks the listener left from an earlier binding of a recycled
				// view.
				if (download.readyToPlay && download.status == VideoDownload.DOWNLOAD_STATUS_COMPLETED)
				{
					thumbnailImageView.setImageAlpha(255);
					thumbnailImageView.setTag(null);

					thumbnailImageView.setOnClickListener(new View.OnClickListener()
                    {
						@Override
						public void onClick(View v)
						{
							if (v.getTag() == null)
							{
								convertView.setPressed(true);
								playDownload(download);
							}
						}
					});
				}
				else
				{
					// A not-ready thumbnail is dimmed to 64 out of 255.
					thumbnailImageView.setImageAlpha(64);
					thumbnailImageView.setTag("NOTREADY");
				}
			}

			TextView titleTextView = (TextView) convertView.findViewById(R.id.download_title_textview);
			if (titleTextView != null)
			{
				// Movies use their plain title. Episodes get a title built from series, season and
				// episode data for the locale's country. Both go through Html.fromHtml, so markup
				// in the title is rendered.
				if (download.seriesName == null || download.seriesName.isEmpty())
					titleTextView.setText(Html.fromHtml(download.title));
				else
				{
					String country = MainApp.getAppResources().getConfiguration().locale.getCountry();
					String titleString = VuNativeHandler.tvShowTitleName(download.episodeTitle, download.seriesName, download.seasonName, download.episodeNumber, country);
					titleTextView.setText(Html.fromHtml(titleString));
				}
			}

			ProgressBar downloadProgressBar = (ProgressBar) convertView.findViewById(R.id.download_progressbar);
			ProgressBar playbackMarkerProgressBar = (ProgressBar) convertView.findViewById(R.id.playback_progressbar);
			TextView progressTextView = (TextView) convertView.findViewById(R.id.download_status_textview);
			TextView rentalStatusTextView = (TextView) convertView.findViewById(R.id.download_rental_status_textview);
			ImageView rentalExpirationIconView = (ImageView) convertView.findViewById(R.id.download_rental_expiration_imageview);

			// bindRowStatus can upgrade a rental to expired when under a minute is left, and its
			// result is what the options listener receives.
			boolean isExpiredRental = bindRowStatus(
					downloadProgressBar,
					playbackMarkerProgressBar,
					progressTextView,
					rentalStatusTextView,
					rentalExpirationIconView,
					download);

			ImageView optionsImageView = (ImageView) convertView.findViewById(R.id.download_options_imageview);
			if (optionsImageView != null)
			{
				// The options icon is drawn partly transparent, at 179 out of 255.
				optionsImageView.setImageAlpha(179);

				// A new listener on each bind replaces the one from the row this view showed
				// before.
				optionsImageView.setOnClickListener(new OptionsClickListener(this, convertView, download, isExpiredRental));
			}
		}

		/**
		 * Runs one SD-card move. The constructor marks the download as moving, onPreExecute pauses
		 * polling and shows a progress dialog, and doInBackground copies the files. Then
		 * onPostExecute or onCancelled clears the flags, saves, broadcasts the change and resumes
		 * polling.
		 */
		private class MoveToSdTask extends AsyncTask<Void, Integer, Long>
		{
			private Activity activity;
			private ProgressBar progressBar;
			private AlertDialog progressDialog;
			private VideoDownload download;
			private String title;

			public MoveToSdTask(Activity activity, VideoDownload download)
			{
				this.activity = activity;
				this.download = download;

				// This title is used only in the progress message; episodes use the short title
				// format.
				if (this.download.seriesName == null || this.download.seriesName.isEmpty())
					this.title = this.download.title;
				else
				{
					String country = MainApp.getAppResources().getConfiguration().locale.getCountry();
					this.title = VuNativeHandler.tvShowTitleInShortFormat(this.download.episodeTitle,this.download.seriesName,this.download.seasonName, this.download.episodeNumber,country);
				}
				// Both flags change together under the download's lock. The move is then shown as
				// in progress, and the row stops being playable.
				synchronized (this.download)
				{
					this.download.isMovingToSD = true;
					this.download.readyToPlay = false;
				}
			}

			@Override
			protected Long doInBackground(Void... params)
			{
				// The Long returned by the file move is handed to onPostExecute or onCancelled.
				return download.moveFilesToSDCard(new FileMover.ProgressListener()
                {
					@Override
					public void onProgress(int progress)
					{
						// Progress arrives on the worker thread, so the bar is updated on the UI
						// thread. The first report switches the bar from indeterminate to
						// determinate. progressBar is set in onPreExecute, which runs before this
						// method.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressBar.isIndeterminate())
								{
									progressBar.setIndeterminate(false);
								}
								progressBar.setProgress(progress);
							}
						});
					}

					@Override
					public boolean isCancelled()
					{
						// The mover checks this to stop early; the dialog's Cancel button sets it
						// through cancel(true).
						return moveTask.isCancelled();
					}
				});
			}

			@Override
			protected void onPreExecute()
			{
				// Polling is paused so that the timer does not refresh downloads during the copy.
				// The broadcast redraws the row with its moving status.
				stopPolling();
				VideoDownloadManager.getInstance().broadcastStatusChange(this.download);

				String messageText = String.format(getResources().getString(R.string.mydownloads_progress_status_moving_to_sd), title);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);

				LayoutInflater inflater = activity.getLayoutInflater();
				View dialogView = inflater.inflate(R.layout.modal_progress_dialog, null);
				TextView messageTextView = (TextView) dialogView.findViewById(R.id.messageText);
				messageTextView.setText(messageText);
				progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);
				builder.setView(dialogView);
				// Back and outside taps do not close the dialog; only the Cancel button stops the
				// move.
				builder.setCancelable(false);

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
					public void onClick(DialogInterface dialog, int i)
					{
						moveTask.cancel(true);
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						moveTask.cancel(true);
					}
				});

				progressDialog = builder.show();
			}

			@Override
			protected void onPostExecute(Long result)
			{
				if(progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				synchronized (this.download)
				{
					// Clearing the flags makes the row playable again and allows another move.
					this.download.isMovingToSD = false;
					this.download.readyToPlay = true;
				}
				VideoDownloadManager.getInstance().saveDownloads();
				VideoDownloadManager.getInstance().broadcastStatusChange(this.download);
				// A screen left during the move starts polling again in onResume.
				if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) startPolling();

				VideoDownloadManager.getInstance().handleDownloadError(this.download);
			}

			@Override
			protected void onCancelled(Long code)
			{
				// After cancel(true), AsyncTask calls this instead of onPostExecute. The cleanup
				// is the same, except that handleDownloadError is not called.
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				synchronized (this.download)
				{
					this.download.isMovingToSD = false;
					this.download.readyToPlay = true;
				}
				VideoDownloadManager.getInstance().saveDownloads();
				VideoDownloadManager.getInstance().broadcastStatusChange(this.download);
				// A screen left during the move starts polling again in onResume.
				if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) startPolling();
			}
		}
	}

	// Status line text for a download row
	@SuppressLint("StringFormatInvalid")
	private String statusText(VideoDownload download)
	{
		Context context = MainApp.getAppContext();

		// Gives the percentage downloaded: 250 of 1000 bytes gives 25. A total size of zero or
		// less gives 0, and the result is clamped to 0..100.
		int progress = download.totalSize <= 0 ? 0 : (int)(download.downloadedSize * 100 / download.totalSize);
		progress = Math.max(0, Math.min(100, progress));

		switch (download.status)
		{
			case VideoDownload.DOWNLOAD_STATUS_STARTED:
			case VideoDownload.DOWNLOAD_STATUS_PROGRESS:
				// The moving flag is checked first, so a row being moved shows its total size
				// instead of a percentage.
				if (download.isMovingToSD)
				{
					return String.format(getResources().getString(R.string.mydownloads_status_moving_to_sd), Formatter.formatFileSize(context, download.totalSize));
				}
				else if (progress < 1)
				{
					return getResources().getString(R.string.mydownloads_status_queued);
				}
				else
				{
					return String.format(getResources().getString(R.string.mydownloads_status_downloading), progress);
				}

			case VideoDownload.DOWNLOAD_STATUS_COMPLETED:
				// A completed download with the SD-card warning reports the failed copy instead of
				// completion.
				if (download.shouldShowSDCardWarning())
				{
					return String.format(getResources().getString(R.string.mydownloads_status_copy_to_sd_failed), Formatter.formatFileSize(context, download.totalSize));
				}
				else
					{
					return String.format(getResources().getString(R.string.mydownloads_status_completed), Formatter.formatFileSize(context, download.totalSize));
				}

			case VideoDownload.DOWNLOAD_STATUS_STOPPED:
				// A stopped download reads as canceled only for the canceled reason; any other
				// reason reads as an error.
				if (VideoDownload.DOWNLOAD_STATUS_REASON_CANCELED == download.reason)
				{
					return getResources().getString(R.string.mydownloads_status_canceled);
				}
				else
				{
					return getResources().getString(R.string.mydownloads_status_errorstopped);
				}

			case VideoDownload.DOWNLOAD_STATUS_QUEUED:
				return getResources().getString(R.string.mydownloads_status_paused);

			// Any other status leaves the status line empty.
			default:
				return "";
		}
	}

	/**
	 * Fills the progress bars, the status line and the rental views of one cell. It returns the
	 * expired flag, which is upgraded when less than a minute of rental time is left.
	 */
	private boolean bindRowStatus(ProgressBar downloadProgressBar, ProgressBar playbackMarkerProgressBar, TextView progressTextView, TextView rentalStatusTextView, ImageView rentalExpirationIconView, VideoDownload download)
	{
		boolean isExpiredRental = download.isExpiredRental();

		if (downloadProgressBar != null && playbackMarkerProgressBar != null)
		{
			if (download.status == VideoDownload.DOWNLOAD_STATUS_PROGRESS || download.status == VideoDownload.DOWNLOAD_STATUS_STARTED)
			{
				downloadProgressBar.setVisibility(View.VISIBLE);
				playbackMarkerProgressBar.setVisibility(View.GONE);

				int progress = download.totalSize <= 0 ? 0 : (int)(download.downloadedSize * 100 / download.totalSize);
				progress = Math.max(0, Math.min(100, progress));

				// a negative totalSize means the size is not known yet
				if (download.totalSize < 0)
				{
					downloadProgressBar.setIndeterminate(true);
				}
				else if (progress > downloadProgressBar.getProgress() || download.isMovingToSD)
				{
					if (downloadProgressBar.isIndeterminate())
					{
						downloadProgressBar.setIndeterminate(false);
					}

					// only move the bar forward, except while moving to the SD card
					downloadProgressBar.setProgress(progress);
				}
			}
			else if (download.readyToPlay && download.duration > 0 )
			{
				downloadProgressBar.setVisibility(View.GONE);
				playbackMarkerProgressBar.setVisibility(View.VISIBLE);
				// show the playback position
				playbackMarkerProgressBar.setProgress((int) ((download.position * 100) / (download.duration / 1000)));
			}
			else
			{
				// INVISIBLE hides the download bar but keeps its space in the layout.
				downloadProgressBar.setVisibility(View.INVISIBLE);
			}
		}

		if (progressTextView != null)
		{
			progressTextView.setText(statusText(download));
		}

		if (rentalStatusTextView != null)
		{
			String rentalStatusString = "";

			if (download.isActiveRental())
			{
				// Time left is shown in days above one day, in hours above one hour, and in
				// minutes otherwise, each value rounded. For example, 36 hours is 1.5 days and
				// rounds to 2 days, while 30 hours rounds to a single day.
				double timeRemaining = download.rentalTimeRemainingInMillisec();

				if (timeRemaining > (24 * 3600 * 1000))
				{
					long days = Math.round(timeRemaining / (24 * 3600 * 1000));

					if (days > 1)
						rentalStatusString = String.format(getResources().getString(R.string.mydownloads_status_expires_days), days);
					else if (days == 1)
						rentalStatusString = getResources().getString(R.string.mydownloads_status_expires_day);
				}
				else if (timeRemaining > (3600 * 1000))
				{
					// For example, 90 minutes is 1.5 hours and rounds to "2 hours".
					long hours = Math.round(timeRemaining / (3600 * 1000));

					if (hours > 1)
						rentalStatusString = String.format(getResources().getString(R.string.mydownloads_status_expires_hours), hours);
					else if (hours == 1)
						rentalStatusString = getResources().getString(R.string.mydownloads_status_expires_hour);
				}
				else
				{
					// For example, 45 seconds rounds to 1 minute, while 20 seconds rounds to 0 and
					// is treated as expired.
					long minutes = Math.round(timeRemaining / (60 * 1000));

					if (minutes > 1)
						rentalStatusString = String.format(getResources().getString(R.string.mydownloads_status_expires_minutes), minutes);
					else if (minutes == 1)
						rentalStatusString = getResources().getString(R.string.mydownloads_status_expires_minute);
					else
						isExpiredRental = true; // less than a minute left, treat as expired
				}
			}

			// The rental icon and text show only for active or expired rentals. Both are cleared
			// otherwise, because cells are recycled.
			if (isExpiredRental || download.isActiveRental())
			{
				if (isExpiredRental)
				{
					// Expired rentals show their expiry date in the locale's short date format.
					DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
					String dateStr = dateFormat.format(download.getExpirationDate());
					if (dateStr != null && !dateStr.isEmpty())
					{
						String expirationString = getResources().getString(R.string.mydownloads_status_expired);
						rentalStatusString = String.format(expirationString, dateStr);
					}
				}

				rentalExpirationIconView.setVisibility(View.VISIBLE);
				rentalStatusTextView.setText(rentalStatusString);
			}
			else
			{
				rentalExpirationIconView.setVisibility(View.GONE);
				rentalStatusTextView.setText("");
			}
		}

		return isExpiredRental;
	}

	private void setEmptyDescriptionHidden(boolean hidden)
	{
		if (hidden)
		{
			emptyDescriptionView.setVisibility(View.INVISIBLE);
		}
		else
		{
			emptyDescriptionView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on the Timer thread. It holds the activity's monitor, the same lock that the
	 * synchronized startPolling and stopPolling use.
	 */
	private void pollDownloads()
	{
        synchronized (this)
		{
			if (adapter != null)
			{
				try
				{
					int activeCount = 0;

					int downloadCount = VideoDownloadManager.getInstance().getDownloadCount();
					for (int i = 0; i < downloadCount; i++)
					{
						final VideoDownload download = VideoDownloadManager.getInstance().getDownload(i);
						if (download != null)
						{
							// Active downloads and active rentals are refreshed, and each of them
							// keeps polling alive.
							if (download.downloadActive() || download.isActiveRental())
							{
								activeCount++;
								VideoDownloadManager.getInstance().refreshDownload(i);
							}

							// An expired rental is removed once its absolute remaining time
							// exceeds three days, which is 259,200,000 ms.
							if (download.isExpiredRental() && Math.abs(download.rentalTimeRemainingInMillisec()) > 3 * 24 * 3600 * 1000)
							{
								VideoDownloadManager.getInstance().deleteDownload(download.contentPath, false);

								// The grid has to be notified on the main looper, because this
								// code runs on the timer thread.
								Handler mainHandler = new Handler(Looper.getMainLooper());
								Runnable myRunnable = new Runnable() {
									@Override
									public void run() {
										adapter.notifyDataSetChanged();
									}
								};
								mainHandler.postDelayed(myRunnable, 100);
							}
						}
					}

					// stop polling when nothing is active or the connection was lost
					if (activeCount == 0 || needsReload)
					{
						// stopPolling takes the monitor already held here, which Java allows
						// because monitors are reentrant.
						stopPolling();
					}
				}
				catch (NullPointerException ex)
				{
					Log.w("MyDownloadsActivity", "mDownload gone bye bye");
				}
			}
		}
	}

	/**
	 * Replaces any running timer so only one polls at a time. Clears needsReload, which would
	 * otherwise stop the new timer at its first run. Synchronized with pollDownloads, so a poll
	 * still running stops only its own timer, not the one started here.
	 */
	private synchronized void startPolling()
	{
		if (refreshTimer != null)
		{
			stopPolling();
		}

		needsReload = false;

		// The period is 5000 ms with no initial delay, so the first poll runs at once on the timer
		// thread.
		final long timerPeriod = 5000;

		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask()
        {
			@Override
			public void run()
			{
				pollDownloads();
			}
		}, 0, timerPeriod);
	}

	private synchronized void stopPolling()
	{
		if (refreshTimer != null)
		{
			// Cancel and purge drop the scheduled task. Setting the field to null lets
			// startPolling and the change receiver see that no timer runs.
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
	}

	public void hideLoadingIndicator()
	{
		// The indicator is looked up in onResume, so this does nothing before the first resume.
		if (loadingIndicator != null)
		{
			loadingIndicator.setVisibility(View.INVISIBLE);
		}
	}

	public void showLoadingIndicator()
	{
		if (loadingIndicator != null)
		{
			loadingIndicator.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mydownloads);

		gridView = (GridView) findViewById(R.id.my_downloads_gridview);
		if (gridView!=null)
		{
			// The adapter exists only if the layout has the grid.
			adapter = new DownloadAdapter(this);
			gridView.setAdapter(adapter);
			// The grid shows this view whenever the adapter's count is zero.
			gridView.setEmptyView(findViewById(R.id.mydownloads_gridview_empty));
		}

		
		emptyDescriptionView = (TextView)findViewById(R.id.mydownloads_empty_description_textview);
		actionBar = getSupportActionBar();

		if (offline && emptyDescriptionView != null)
		{
			setEmptyDescriptionHidden(true);
		}

		if (this.isTaskRoot())
			taskRoot = true;

		getWindow().getDecorView().getRootView();

		this.castHandler = CastNativeHandler.getInstance();

		AnalyticsTracker.trackState(AnalyticsTracker.myDownloadsState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_mydownloads, menu);

		// The cast button is hidden when casting is not available.
		MenuItem mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),menu,R.id.media_route_menu_item);

		if (!this.castHandler.isCastAvailable())
		{
			mediaRouteMenuItem.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
        {
			case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                    Intent parentIntent = NavUtils.getParentActivityIntent(this);
                    // Every Up navigation puts the airplaneMode extra, set to true, on the parent
                    // intent.
                    parentIntent.putExtra("airplaneMode", true);

                    // test the connectivity again before navigating up
                    ConnectivityManager connectivityManager = (ConnectivityManager) MainApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if(connectivityManager != null)
                    {
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        // Without a network, a dialog is shown and the screen stays put. The test
                        // matches the one the connectivity receiver uses.
                        if (networkInfo == null || (!networkInfo.isConnectedOrConnecting() && !networkInfo.isAvailable()))
                        {
                            try
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
                                builder.setTitle(R.string.dialog_title_network_required);
                                builder.setMessage(R.string.dialog_content_network_required);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int i)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setIcon(android.R.drawable.ic_dialog_alert);
                                builder.show();

                            } catch (Exception e)
                            {
                                Log.e("MyDownloadsActivity",
                                        "handleNetworkConnectivityProblem " + e.getMessage());
                            }
                        } else
                        {
                            if (NavUtils.shouldUpRecreateTask(this, parentIntent)
                                    || isTaskRoot())
                            {
                                // This activity is NOT part of this app's task, so create a new
                                // task when navigating up, with a synthesized back stack.

                                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
                                // Add the parent intent to the new stack
                                taskStackBuilder.addNextIntentWithParentStack(parentIntent);
                                // Launch the stack
                                taskStackBuilder.startActivities();
                            } else
                            {
                                // This activity is part of this app's task, so simply
                                // navigate up to the logical parent activity.
                                NavUtils.navigateUpTo(this, parentIntent);
                            }
                        }
                    }
			    // This returns true even when the connectivity service is missing and nothing
			    // happens.
			    return true;

			default:
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				return super.onOptionsItemSelected(item);
		}
	}

	public void doNothing()
	{

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		hideLoadingIndicator();

		// Polling stops before the save, so a poll does not refresh downloads while they are
		// written out.
		stopPolling();

		VideoDownloadManager.getInstance().saveDownloads();

		// The three receivers are registered in onResume. unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, so these calls must stay
		// paired with the registrations.
		unregisterReceiver(downloadCompleteReceiver);
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(downloadChangedReceiver);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MainApp.setCurrentActivity(this);
		VideoDownloadManager.getInstance().setActivity(this);
		// Saved downloads are restored only when the manager holds none.
		if (VideoDownloadManager.getInstance().getDownloadCount() == 0)
		{
			VideoDownloadManager.getInstance().restoreDownloads();
		}

		// All downloads are refreshed before the grid is notified, so the first draw shows their
		// current state.
		VideoDownloadManager.getInstance().refreshAllDownloads();
		adapter.notifyDataSetChanged();

		registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Download changes arrive under an action named by VideoDownload's canonical class name.
        String filterString = VideoDownload.class.getCanonicalName();

	    IntentFilter filter = new IntentFilter(filterString);
	    registerReceiver(downloadChangedReceiver, filter);

		// Polling starts even with no active downloads; in that case the first poll stops it
		// again.
		startPolling();

		// keep the empty description hidden if still offline
		if (emptyDescriptionView != null)
		{
			ConnectivityManager cm = (ConnectivityManager)MainApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cm != null)
			{
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				// The description stays hidden only while there is still no network and an earlier
				// disconnect broadcast set offline.
				if (netInfo == null || (!netInfo.isConnectedOrConnecting() && !netInfo.isAvailable()))
				{
					if (offline)
					{
						setEmptyDescriptionHidden(true);
					}
				}
			}
		}


		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Entering this screen clears every notification the app has posted.
		notificationManager.cancelAll();

		loadingIndicator = (ImageView) findViewById(R.id.loadingIndicator);

		// The indicator's background has to be an AnimationDrawable; its animation is started on
		// each resume.
		AnimationDrawable spinningAnimation = (AnimationDrawable)loadingIndicator.getBackground();

		spinningAnimation.start();
	}
}
