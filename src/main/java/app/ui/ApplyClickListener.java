/*
 * Handles the OK button of the clipboard coordinate dialog by writing the parsed parts into the
 * conversion form.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

public class ApplyClickListener implements DialogInterface.OnClickListener {

    public final ClipboardIconListener parent;

    public ApplyClickListener(ClipboardIconListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Each array holds degrees at index 0, minutes at 1 and hemisphere letter at 2.
        parent.fragment.fillFields(parent.lat, parent.lon);
        parent.fragment.clipboardIcon.setVisibility(View.INVISIBLE);
    }
}
