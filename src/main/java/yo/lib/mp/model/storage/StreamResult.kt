package yo.lib.mp.model.storage

import rs.core.RsError
import java.io.InputStream

/** An opened stream, or the error that kept it from opening. */
class StreamResult(val stream: InputStream?, val error: RsError?) {
    companion object {
        fun error(message: String) = StreamResult(null, RsError("error", message))
    }
}
