/*
 * Handles the Details item, which is shown only for stopped downloads, by asking the download
 * manager to show its info dialog for the row's download.
 */
package com.ralverio.video;

import android.view.MenuItem;

import com.ralverio.video.download.VideoDownloadManager;

class DetailsMenuItemListener implements MenuItem.OnMenuItemClickListener
{
    final OptionsClickListener options;

    DetailsMenuItemListener(OptionsClickListener parent)
    {
        this.options = parent;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        VideoDownloadManager.getInstance().showDownloadInfoDialog(options.download);
        return true;
    }
}
