package app.random

import java.util.Random

/**
 * Implementation of [RandomSource] that delegates random number generation
 * to a Java platform [Random].
 */

internal abstract class AbstractRandom : RandomSource() {
    abstract val random: Random

    final override fun nextInt(): Int = random.nextInt()

    /**
     * Java Random.nextInt(bound) throws IllegalArgumentException when until is not positive.
     */
    final override fun nextIntUntil(until: Int): Int = random.nextInt(until)
    // Takes the upper bitCount bits of a random int
    final override fun nextBits(bitCount: Int): Int =
        random.nextInt().ushr(32 - bitCount) and (-bitCount shr 31)
}
