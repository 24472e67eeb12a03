/*
 * Base for reload tasks that carry a byte array and run on the clock's thread controller.
 */
package app.zipdownload

import app.util.Clock
import rs.core.task.ReloadTask

abstract class BinaryTask(
    val data: ByteArray
) : ReloadTask(Clock.threadController())
