/*
 * Wraps ClipboardManager for plain text: readText returns the first item's text, and copyText
 * replaces the primary clip. Both take the Context on each call and keep no state.
 */
package app.prefs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Reads and writes plain text on the system clipboard.
 */
public class ClipboardReader {

    /**
     * The text of the first clipboard item, or null when the clipboard holds no text.
     */
    public String readText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) return null;
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return null;
        // getText is null for items that carry only a URI or an Intent, and readText then returns
        // null too.
        CharSequence text = clip.getItemAt(0).getText();
        return text == null ? null : text.toString();
    }

    /**
     * Puts the text on the clipboard. Returns false when no clipboard service is available.
     */
    public boolean copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return false;
        // This replaces whatever clip was there before.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        return true;
    }
}
