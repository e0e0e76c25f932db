/*
 * Handles the Move item by handing the row's download to the adapter, which starts an SD-card move
 * only if its own checks pass.
 */
package com.ralverio.video;

import android.view.MenuItem;

class MoveMenuItemListener implements MenuItem.OnMenuItemClickListener
{
    final OptionsClickListener options;

    MoveMenuItemListener(OptionsClickListener parent)
    {
        this.options = parent;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        options.adapter.moveToSdCard(options.download);
        return true;
    }
}
