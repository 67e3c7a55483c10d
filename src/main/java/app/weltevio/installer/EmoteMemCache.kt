/*
 * Keeps up to 120 bitmaps by string key, evicting least recently used.
 */
package app.weltevio.installer

import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap

internal class EmoteMemCache : LruCache<String, ImageBitmap>(120)
