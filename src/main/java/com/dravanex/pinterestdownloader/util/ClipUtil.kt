/*
 * Reads and writes plain text on the system clipboard. getClip never returns null, and
 * setClipboard replaces the primary clip with one labelled "link".
 */
package com.dravanex.pinterestdownloader.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipUtil {

    // The clipboard's text, or "" when it holds none
    fun getClip(context: Context): String {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        if (clip == null || clip.itemCount == 0) {
            return ""
        }
        // coerceToText also turns a URI or intent item into text. Only the first item is read, so
        // any further items are ignored.
        return clip.getItemAt(0).coerceToText(context)?.toString() ?: ""
    }

    fun setClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text))
    }
}
