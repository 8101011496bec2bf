package ru.jallevia.klev

import java.io.File
import java.util.Comparator

import kotlin.comparisons.compareValues

/** Более старые файлы — первыми. */
private class LastModifiedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val fa = a as File
        val fb = b as File
        return compareValues(fa.lastModified(), fb.lastModified())
    }
}
