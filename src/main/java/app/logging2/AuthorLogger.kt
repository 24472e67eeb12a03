/*
 * Formats tagged log messages and routes them to logging sinks, all gated by the shared enabled
 * flag. Each level applies Locale.US formatting only when arguments are given and prefixes the
 * text as "[domain]: message"; trace goes through debug, so its text carries a second bracketed
 * prefix.
 */
package app.logging2

import logging.Logger
import java.util.Locale
import rs.core.p

object AuthorLogger {

  @JvmField
  var enabled: Boolean = true


  /**
   * Log debug message to the author log.
   */
  @JvmStatic
  fun debug(domain: String?, message: String, vararg args: Any?) {
    if (!enabled) return
    var m = message
    if (args.isNotEmpty()) {
      m = String.format(Locale.US, message, *args)
    }
    val md = String.format("[%s]: %s", domain, m)
    p("AuthorLandscape.SkyEraser", md)

  }

  /**
   * Log info message to the author log.
   */
  @JvmStatic
  fun info(domain: String?, message: String, vararg args: Any?) {
    if (!enabled) return
    var m = message
    if (args.isNotEmpty()) {
      m = String.format(Locale.US, message, *args)
    }
    val md = String.format("[%s]: %s", domain, m)
    Logger.info("AuthorLandscape.SkyEraser", md)

  }

  /**
   * Not gated by enabled, so exceptions are still logged while the other methods are silenced.
   */
  @JvmStatic
  fun logException(e: Throwable) {
    Logger.error(e)
  }

  /**
   * Log trace message to the author log.
   */
  @JvmStatic
  fun trace(domain: String?, message: String, vararg args: Any?) {
    if (!enabled) return
    var m = message
    if (args.isNotEmpty()) {
      m = String.format(Locale.US, message, *args)
    }
    val md = String.format("[%s]: %s", domain, m)
    // debug gets no args here, so any '%' in the already formatted text is left as it is.
    debug("AuthorLandscape.SkyEraser", md)

  }
}
