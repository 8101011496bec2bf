// Stand-in for Media3 (androidx.media3), which the registry does not serve: only what Klev calls.
package androidx.media3.common.util

/** Marks Media3 API that may change between releases. */
@Retention(AnnotationRetention.BINARY)
annotation class UnstableApi
