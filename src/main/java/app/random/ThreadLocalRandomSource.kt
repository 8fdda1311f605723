@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.random

import java.util.concurrent.ThreadLocalRandom
import kotlin.random.AbstractPlatformRandom

/**
 * Each call fetches the calling thread's generator, so one instance can be shared across threads
 * without locking or contention.
 */
class ThreadLocalRandomSource : AbstractPlatformRandom() {
  override fun nextDouble(until: Double): Double {
    return ThreadLocalRandom.current().nextDouble(until)
  }

  override fun nextInt(from: Int, until: Int): Int {
    return ThreadLocalRandom.current().nextInt(from, until)
  }


  override fun nextLong(until: Long): Long {
    return ThreadLocalRandom.current().nextLong(until)
  }

  override fun nextLong(from: Long, until: Long): Long {
    return ThreadLocalRandom.current().nextLong(from, until)
  }

  override val impl: java.util.Random
    get() = ThreadLocalRandom.current()
}
