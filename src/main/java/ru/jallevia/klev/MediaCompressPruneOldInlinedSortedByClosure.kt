package ru.jallevia.klev

import java.io.File

/** Самый старый файл — первым. */
class MediaCompressPruneOldInlinedSortedByClosure : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        a.lastModified().compareTo(b.lastModified())
}
