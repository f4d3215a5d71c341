/*
 * One shared instance, exposed to Java as a static field by JvmField. It returns a new
 * StorageRandom on every call.
 */
package platform

import app.random.RandomSource
import app.random.StorageRandom

class PlatformRandomFactory {
    fun createDefaultRandom(): RandomSource = StorageRandom()

    companion object {
        @JvmField
        val instance = PlatformRandomFactory()
    }
}
