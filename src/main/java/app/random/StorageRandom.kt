/*
 * Gives each thread its own java.util.Random, created on first use, behind AbstractRandom.
 */
package app.random

import java.util.Random

internal class StorageRandom : AbstractRandom() {
    val implStorage = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override val random: Random
        get() = implStorage.get()
}
