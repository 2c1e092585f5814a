/*
 * Forwards kdoctor log calls to a KLogger, mapping v to trace and d, i, w, e to debug, info, warn
 * and error.
 */
package fleet.mercury.workspace.kdoctor

import fleet.util.logging.KLogger

import org.jetbrains.kotlin.doctor.logging.KdoctorLogger

class KLoggerKdoctorLoggerAdapter(private val klogger: KLogger): KdoctorLogger {
  /**
   * The lambda overloads check the level first, so the message is only built when that level is
   * enabled; the throwable may be null and is passed through.
   */
  override fun v(throwable: Throwable?, message: () -> String) {
    if (klogger.isTraceEnabled) {
      klogger.trace(throwable, message())
    }
  }

  override fun d(throwable: Throwable?, message: () -> String) {
    if (klogger.isDebugEnabled) {
      klogger.debug(throwable, message())
    }
  }

  override fun i(throwable: Throwable?, message: () -> String) {
    if (klogger.isInfoEnabled) {
      klogger.info(throwable, message())
    }
  }

  override fun e(throwable: Throwable?, message: () -> String) {
    if (klogger.isErrorEnabled) {
      klogger.error(throwable, message())
    }
  }

  override fun w(throwable: Throwable?, message: () -> String) {
    if (klogger.isWarnEnabled) {
      klogger.warn(throwable, message())
    }
  }

  /**
   * The string overloads skip the level check, since the message already exists, and call the
   * KLogger method directly.
   */
  override fun v(messageString: String, throwable: Throwable?) {
    klogger.trace(throwable, messageString)
  }

  override fun d(messageString: String, throwable: Throwable?) {
    klogger.debug(throwable, messageString)
  }

  override fun i(messageString: String, throwable: Throwable?) {
    klogger.info(throwable, messageString)
  }

  override fun w(messageString: String, throwable: Throwable?) {
    klogger.warn(throwable, messageString)
  }

  override fun e(messageString: String, throwable: Throwable?) {
    klogger.error(throwable, messageString)
  }
}
