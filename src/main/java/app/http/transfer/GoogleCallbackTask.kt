package app.http.transfer

import rs.core.net.Location2

/** The Google sign-in's callback to the comments server (SignWithGoogleTokenTask): a GET of its url. */
typealias GoogleCallbackTask = Location2
