package app.ads

/** The host's ad provider; no file calls a member of it. */
interface AdProvider
