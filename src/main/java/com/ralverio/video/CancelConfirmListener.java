/*
 * Positive-button handler of the cancel confirmation dialog: it reaches the row's download through
 * the menu-item listener and its options listener, then cancels that download by content id.
 */
package com.ralverio.video;

import android.content.DialogInterface;

import com.ralverio.video.download.VideoDownloadManager;

class CancelConfirmListener implements DialogInterface.OnClickListener
{
    final CancelMenuItemListener cancelItem;

    CancelConfirmListener(CancelMenuItemListener parent)
    {
        this.cancelItem = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int i)
    {
        VideoDownloadManager.getInstance().cancelDownload(cancelItem.options.download.contentId, true);
    }
}
