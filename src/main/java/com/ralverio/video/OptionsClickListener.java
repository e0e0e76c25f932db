/*
 * Builds and shows the popup menu of actions for one download when a cell's options icon is
 * tapped. It keeps the adapter, the cell view, the download and the expired flag captured when the
 * cell was bound. Each menu item gets a listener that reads these fields back through this object.
 */
package com.ralverio.video;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.ralverio.video.download.VideoDownload;

class OptionsClickListener implements View.OnClickListener
{
	final MyDownloadsActivity.DownloadAdapter adapter;
	final View rowView;
	final VideoDownload download;
	/**
	 * This is the flag returned by bindRowStatus, so it also covers a rental with under a minute
	 * left.
	 */
	final boolean expired;

	OptionsClickListener(MyDownloadsActivity.DownloadAdapter adapter, View rowView, VideoDownload download, boolean isExpiredRental)
    {
		this.adapter = adapter;
		this.rowView = rowView;
		this.download = download;
		this.expired = isExpiredRental;
	}

	@Override
	public void onClick(View v)
	{
		// The row stays activated while the popup is open; MenuDismissListener clears it.
		rowView.setActivated(true);

		PopupMenu popupMenu = new PopupMenu(adapter.activity.getApplicationContext(), v);
		popupMenu.getMenuInflater().inflate(R.menu.menu_mydownloads_options, popupMenu.getMenu());
		popupMenu.setOnDismissListener(new MenuDismissListener(this));

		MenuItem playItem = popupMenu.getMenu().findItem(R.id.action_mydownloads_play);
		MenuItem cancelItem = popupMenu.getMenu().findItem(R.id.action_mydownloads_cancel);
		MenuItem removeItem = popupMenu.getMenu().findItem(R.id.action_mydownloads_delete);
		MenuItem retryItem = popupMenu.getMenu().findItem(R.id.action_mydownloads_tryagain);
		MenuItem infoItem = popupMenu.getMenu().findItem(R.id.action_mydownloads_details);
		MenuItem removeDownloadItem = popupMenu.getMenu().findItem(R.id.action_mydownloads_remove);
		MenuItem moveItem = popupMenu.getMenu().findItem(R.id.action_mydownloads_move);

		// Only completed and stopped downloads count here. Every other status counts as in
		// progress, which is what the Cancel item relies on.
		boolean isSuccessfulDownload = download.status == VideoDownload.DOWNLOAD_STATUS_COMPLETED;
		boolean isFailedDownload = download.status == VideoDownload.DOWNLOAD_STATUS_STOPPED;

		// For example, a completed, expired rental shows only Remove, plus Move when the SD-card
		// warning applies.
		playItem.setVisible(download.readyToPlay && !expired);
		playItem.setOnMenuItemClickListener(new PlayMenuItemListener(this));

		// Cancel is offered only while the download is neither completed nor stopped.
		cancelItem.setVisible(!isSuccessfulDownload && !isFailedDownload);
		cancelItem.setOnMenuItemClickListener(new CancelMenuItemListener(this));

		infoItem.setVisible(isFailedDownload);
		infoItem.setOnMenuItemClickListener(new DetailsMenuItemListener(this));

		// Delete asks for confirmation, while Remove, used for failed or expired rows, deletes at
		// once.
		removeItem.setVisible(isSuccessfulDownload && !expired);
		removeItem.setOnMenuItemClickListener(new DeleteMenuItemListener(this));

		boolean hasNetworkConnectivity = false;

		// Connectivity is checked only for failed downloads, so Retry stays hidden for every other
		// status.
		if (isFailedDownload)
		{
			ConnectivityManager ce = (ConnectivityManager) MainApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (ce != null)
			{
				NetworkInfo networkInfo = ce.getActiveNetworkInfo();
				if (networkInfo != null && (networkInfo.isConnectedOrConnecting() || networkInfo.isAvailable()))
					hasNetworkConnectivity = true;
			}
		}

		retryItem.setVisible(hasNetworkConnectivity);
		retryItem.setOnMenuItemClickListener(new RetryMenuItemListener(this));

		removeDownloadItem.setVisible(isFailedDownload || expired);
		removeDownloadItem.setOnMenuItemClickListener(new RemoveMenuItemListener(this));

		moveItem.setVisible(download.shouldShowSDCardWarning());
		moveItem.setOnMenuItemClickListener(new MoveMenuItemListener(this));

		popupMenu.show();
	}
}
