// Stand-in for Media3 (androidx.media3), which the registry does not serve: only what Klev calls.
package androidx.media3.common

import android.net.Uri

/** The media to read, by its uri. */
class MediaItem private constructor(val uri: Uri) {
    /**
     * Keeps only the uri, which Media3 holds in localConfiguration.
     */
    companion object {
        @JvmStatic
        fun fromUri(uri: Uri): MediaItem = MediaItem(uri)
    }
}
