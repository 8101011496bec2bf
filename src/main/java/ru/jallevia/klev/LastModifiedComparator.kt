/*
 * Sorts by lastModified ascending; a missing file reports 0 and sorts first.
 */
package ru.jallevia.klev

import java.io.File

/** Более старые файлы — первыми. */
internal class LastModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        a.lastModified().compareTo(b.lastModified())
}
