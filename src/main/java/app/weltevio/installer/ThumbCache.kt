/*
 * Keeps up to 24 bitmaps by string key, evicting least recently used.
 */
package app.weltevio.installer

import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap

internal class ThumbCache : LruCache<String, ImageBitmap>(24)
