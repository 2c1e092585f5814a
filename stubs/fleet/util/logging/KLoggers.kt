// Stand-in for the host platform's loggers (fleet.util.logging), written over java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

object KLoggers {
  /**
   * Named after the class or file that declares the lambda.
   */
  fun logger(owner: () -> Unit): KLogger = KLogger(Logger.getLogger(owner.javaClass.name.substringBefore('$')))

  fun logger(owner: KClass<*>): KLogger = KLogger(Logger.getLogger(owner.java.name))
}

class KLogger(private val logger: Logger) {
  val isTraceEnabled get() = logger.isLoggable(Level.FINEST)
  val isDebugEnabled get() = logger.isLoggable(Level.FINE)
  val isInfoEnabled get() = logger.isLoggable(Level.INFO)
  val isWarnEnabled get() = logger.isLoggable(Level.WARNING)
  val isErrorEnabled get() = logger.isLoggable(Level.SEVERE)

  fun trace(throwable: Throwable?, message: String) = logger.log(Level.FINEST, message, throwable)

  fun debug(throwable: Throwable?, message: String) = logger.log(Level.FINE, message, throwable)

  fun info(throwable: Throwable?, message: String) = logger.log(Level.INFO, message, throwable)

  fun warn(throwable: Throwable?, message: String) = logger.log(Level.WARNING, message, throwable)

  fun error(throwable: Throwable?, message: String) = logger.log(Level.SEVERE, message, throwable)

  fun debug(message: () -> String) {
    if (isDebugEnabled) debug(null, message())
  }

  fun info(message: () -> String) {
    if (isInfoEnabled) info(null, message())
  }

  fun warn(message: () -> String) {
    if (isWarnEnabled) warn(null, message())
  }

  fun error(throwable: Throwable? = null, message: () -> String) {
    if (isErrorEnabled) error(throwable, message())
  }
}
