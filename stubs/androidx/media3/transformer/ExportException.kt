// Stand-in for Media3 (androidx.media3), which the registry does not serve: only what Klev calls.
package androidx.media3.transformer

/** Why an export failed. */
class ExportException(message: String, cause: Throwable?) : Exception(message, cause)
