/*
 * Reads, replaces and appends to the clipboard's primary clip as plain text.
 */
package com.tt.pedometer.game;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public final class ClipboardUtils {

    private ClipboardUtils() {
    }

    /**
     * The clipboard's text, or "" when it holds none.
     */
    public static String getText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // An empty clipboard, a clip with no items, or a first item without text all read as "".
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    public static void setText(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public static void appendText(Context context, String text) {
        // The whole clip is replaced with one plain-text item under an empty label; only the first
        // item's old text is kept in front.
        setText(context, "", getText(context) + text);
    }
}
