/*
 * Opens a confirmation dialog when the clipboard icon is tapped, showing the coordinate parts
 * parsed from the clipboard. The OK button gets this listener through ApplyClickListener, which
 * fills the form from the same two arrays. Cancel only hides the icon.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.resources.StringIds;

public class ClipboardIconListener implements View.OnClickListener {

    public final DdmConversionFragment fragment;
    public final String[] lat;
    public final String[] lon;

    public ClipboardIconListener(DdmConversionFragment fragment, String[] lat, String[] lon) {
        this.fragment = fragment;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setTitle(fragment.getContext().getString(StringIds.clipboardDialogTitle));
        // With lat {"40","26.5","N"} the first line reads lat: 40° 26.5' N.
        builder.setMessage("lat: " + lat[0] + "° " + lat[1] + "' " + lat[2] + "\n" +
                "lon: " + lon[0] + "° " + lon[1] + "' " + lon[2]);
        builder.setPositiveButton(android.R.string.ok, new ApplyClickListener(this));
        builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
        builder.create().show();
    }
}
