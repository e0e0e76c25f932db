/*
 * Positive-button handler of the delete confirmation dialog: it deletes the row's download by its
 * content path, unlike cancel, which works by content id.
 */
package com.ralverio.video;

import android.content.DialogInterface;

import com.ralverio.video.download.VideoDownloadManager;

class DeleteConfirmListener implements DialogInterface.OnClickListener
{
    final DeleteMenuItemListener deleteItem;

    DeleteConfirmListener(DeleteMenuItemListener parent)
    {
        this.deleteItem = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        VideoDownloadManager.getInstance().deleteDownload(deleteItem.options.download.contentPath, true);
    }
}
