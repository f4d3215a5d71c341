/*
 * Holds a shared default index value of zero.
 */
package app.constants

object Constants {
    const val DEFAULT_INDEX = 0
}
