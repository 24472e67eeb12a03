package app.ufo

/**
 * The scene Ufo runs while the cat is busy (taken by the saucer): the first commit's cat chase, which flies the saucer
 * across the sky and lets the cat go, so its finish hook finds the cat free and waits again.
 */
typealias SkipScript = CatChaseScene
