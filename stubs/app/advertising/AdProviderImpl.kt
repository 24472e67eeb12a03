package app.advertising

import app.ads.AdProvider

/** Stand-in for the ad networks' provider: no ad SDK is in the build, and no file calls a member of it. */
class AdProviderImpl : AdProvider
