// Stand-in for the outside library fleet.util.logging: only the members this module calls.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(val logger: Logger) {
  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)

  inline fun at(level: Level, t: Throwable?, message: () -> Any?) {
    if (logger.isLoggable(level)) logger.log(level, message().toString(), t)
  }

  inline fun trace(message: () -> Any?) = at(Level.FINEST, null, message)
  inline fun debug(message: () -> Any?) = at(Level.FINE, null, message)
  fun debug(message: String) = at(Level.FINE, null) { message }
  inline fun info(message: () -> Any?) = at(Level.INFO, null, message)
  inline fun warn(message: () -> Any?) = at(Level.WARNING, null, message)
  inline fun warn(t: Throwable?, message: () -> Any?) = at(Level.WARNING, t, message)
  inline fun error(message: () -> Any?) = at(Level.SEVERE, null, message)
  inline fun error(t: Throwable?, message: () -> Any?) = at(Level.SEVERE, t, message)
}

object KLoggers {
  fun logger(kClass: KClass<*>): KLogger = KLogger(Logger.getLogger(kClass.java.name))
}
