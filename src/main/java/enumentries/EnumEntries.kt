/*
 * A read-only List of the constants of an enum type E.
 */
package enumentries

internal interface EnumEntries<E : Enum<E>> : List<E>
