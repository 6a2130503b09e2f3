/*
 * Presents an array of enum constants as a read-only, serializable list. contains and indexOf use
 * the constant's ordinal as its position and then check identity, so each lookup takes constant
 * time. Answers are right only while every constant sits at its ordinal index.
 */
package enumentries

import java.io.Serializable

internal class EnumEntriesList<T : Enum<T>>(private val entries: Array<T>) :
    AbstractList<T>(), EnumEntries<T>, Serializable {
    override val size: Int
        get() = entries.size

    override fun get(index: Int): T =
        entries.getOrElse(index) { throw IndexOutOfBoundsException("index: $index, size: $size") }

    override fun contains(element: T): Boolean =
        entries.getOrNull(element.ordinal) === element

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    override fun lastIndexOf(element: T): Int = indexOf(element)
}
