/*
 * Each call gives a new random UUID string, so a caller must store it to keep using one id.
 */
package util

import java.util.UUID

/** An id made here when the advertising id can't be had. */
object FallbackIds {
    fun generate(): String = UUID.randomUUID().toString()
}
