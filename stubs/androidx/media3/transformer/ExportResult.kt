// Stand-in for Media3 (androidx.media3), which the registry does not serve: only what Klev calls.
package androidx.media3.transformer

/** The outcome of an export. */
class ExportResult
