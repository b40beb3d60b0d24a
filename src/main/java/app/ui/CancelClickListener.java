/*
 * Handles the Cancel button of the clipboard coordinate dialog: the form fields stay unchanged and
 * only the clipboard icon is hidden.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

public class CancelClickListener implements DialogInterface.OnClickListener {

    public final ClipboardIconListener parent;

    public CancelClickListener(ClipboardIconListener parent){
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        parent.fragment.clipboardIcon.setVisibility(View.INVISIBLE);
    }
}
