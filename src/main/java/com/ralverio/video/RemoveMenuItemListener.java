/*
 * Handles the Remove item, which is shown for failed or expired rows, by deleting the download at
 * once, with no confirmation dialog.
 */
package com.ralverio.video;

import android.view.MenuItem;

import com.ralverio.video.download.VideoDownloadManager;

class RemoveMenuItemListener implements MenuItem.OnMenuItemClickListener
{
    final OptionsClickListener options;

    RemoveMenuItemListener(OptionsClickListener parent)
    {
        this.options = parent;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        VideoDownloadManager.getInstance().deleteDownload(options.download.contentPath, true);
        return true;
    }
}
