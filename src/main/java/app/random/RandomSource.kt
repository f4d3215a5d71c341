/*
 * Defines a random int source in which subclasses supply nextBits, and nextInt and bounded draws
 * are built on top of it. DEFAULT forwards every call to PLATFORM_RANDOM, which
 * PlatformRandomFactory creates. When DEFAULT is serialized, it is written as a marker object that
 * resolves back to DEFAULT, so deserializing it gives the same shared instance.
 */
package app.random

import java.io.Serializable
import platform.PlatformRandomFactory

abstract class RandomSource {

    abstract fun nextBits(bitCount: Int): Int

    open fun nextInt(): Int = nextBits(32)

    open fun nextIntUntil(until: Int): Int {
        return nextIntUntilChecked(until)
    }

    open fun nextIntUntilChecked(until: Int): Int {
        if (until <= 0) {
            throw IllegalArgumentException("Random range is empty: [0, $until).")
        }

        val n = until
        if (n > 0 || n == Int.MIN_VALUE) {
            if ((n and -n) == n) {  // n is a power of 2
                // For n = 8, countLeadingZeroBits is 28, so 3 bits are drawn, giving a value in
                // 0..7 with no rejection.
                val bitCount = 31 - n.countLeadingZeroBits()
                val r = nextBits(bitCount)
                return r
            }

            var rnd: Int
            do {
                val bits = nextInt() ushr 1
                rnd = bits % n
            } while (bits - rnd + (n - 1) < 0)
            return rnd
        }

        while (true) {
            val rnd = nextInt()
            if (rnd in 0..< until) return rnd
        }
    }

    companion object {
        @JvmField
        val DEFAULT: RandomSource = DefaultRandom()
        @JvmField
        val PLATFORM_RANDOM: RandomSource = PlatformRandomFactory.instance.createDefaultRandom()
    }

    internal class DefaultRandom internal constructor() : RandomSource(), Serializable {
        override fun nextBits(bitCount: Int) = PLATFORM_RANDOM.nextBits(bitCount)

        override fun nextInt() = PLATFORM_RANDOM.nextInt()
        override fun nextIntUntil(until: Int): Int = PLATFORM_RANDOM.nextIntUntil(until)

        override fun nextIntUntilChecked(until: Int): Int = PLATFORM_RANDOM.nextIntUntilChecked(until)

        /**
         * Serialization writes the Serialized marker in place of this instance.
         */
        private fun writeReplace(): Any = Serialized

        private object Serialized : Serializable {
            private const val serialVersionUID: Long = 0L

            @Suppress("UNUSED")
            private fun readResolve(): Any = DEFAULT
        }
    }
}
