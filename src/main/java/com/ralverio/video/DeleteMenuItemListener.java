/*
 * Handles the Delete item of a completed download's popup menu by asking for confirmation first.
 * Only the Yes button, through DeleteConfirmListener, deletes the files. The No button and the
 * back button just close the dialog.
 */
package com.ralverio.video;

import android.content.DialogInterface;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

class DeleteMenuItemListener implements MenuItem.OnMenuItemClickListener
{
    final OptionsClickListener options;

    DeleteMenuItemListener(OptionsClickListener parent)
    {
        this.options = parent;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {

        // The dialog is hosted by the adapter's activity, which is reached through the options
        // listener that built the popup menu.
        AlertDialog.Builder builder = new AlertDialog.Builder(options.adapter.activity, R.style.AlertDialogStyle);
        builder.setTitle(R.string.dialog_title_delete_download);
        builder.setMessage(R.string.dialog_content_delete_download);

        // Passing this lets the confirm handler reach options.download when Yes is tapped.
        builder.setPositiveButton(R.string.yes, new DeleteConfirmListener(this));

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int i)
            {
                // Do nothing, dismiss implied.
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface arg0)
            {
                Log.i("MyDownloadsActivity", "user canceled w/ back button ");
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.show();

        // Returning true marks the menu click as handled.
        return true;
    }
}
