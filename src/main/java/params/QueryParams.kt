package params

import app.params.ParamMap

/** The request parameters a server URL carries. */
typealias QueryParams = ParamMap<String, String>
