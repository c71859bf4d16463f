/*
 * Stand-in for Expo's Promise (expo-modules-core): the host hands one to each AsyncFunction call and
 * the module settles it once. RecordedPromise is the host side's promise: it keeps the outcome and
 * lets the caller wait for it.
 */
package expo.modules.kotlin

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

class RecordedPromise : Promise {
  private val done = CountDownLatch(1)
  @Volatile var value: Any? = null; private set
  @Volatile var code: String? = null; private set
  @Volatile var message: String? = null; private set
  val settled get() = done.count == 0L

  override fun resolve(value: Any?) { if (!settled) { this.value = value; done.countDown() } }
  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (!settled) { this.code = code; this.message = message; done.countDown() }
  }

  /** Waits until the module settles this promise; fails when it does not within [ms]. */
  fun await(ms: Long = 10_000): RecordedPromise {
    check(done.await(ms, TimeUnit.MILLISECONDS)) { "promise not settled in $ms ms" }
    return this
  }

  override fun toString() = if (code != null) "rejected $code: $message" else "resolved $value"
}
