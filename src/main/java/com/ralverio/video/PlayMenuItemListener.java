/*
 * Handles the Play item by passing the row's download to the adapter, which adds its rental checks
 * and first-watch warning.
 */
package com.ralverio.video;

import android.view.MenuItem;

class PlayMenuItemListener implements MenuItem.OnMenuItemClickListener
{
    final OptionsClickListener options;

    PlayMenuItemListener(OptionsClickListener parent)
    {
        this.options = parent;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        options.adapter.playDownload(options.download);
        return true;
    }
}
