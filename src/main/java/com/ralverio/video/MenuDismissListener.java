/*
 * Clears the activated state that OptionsClickListener sets on the row, whenever the popup menu
 * closes.
 */
package com.ralverio.video;

import android.widget.PopupMenu;

class MenuDismissListener implements PopupMenu.OnDismissListener
{
	final OptionsClickListener options;

	MenuDismissListener(OptionsClickListener parent)
    {
		this.options = parent;
	}

	@Override
	public void onDismiss(PopupMenu popupMenu)
	{
		options.rowView.setActivated(false);
	}
}
