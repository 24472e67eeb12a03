package daydream

/**
 * The window that a daydream (screen saver) hosts: its hudMode is 2, and a link or share in it
 * ends the daydream (AuthorLandscapeWizard). No daydream service is declared in the project, so
 * nothing implements it and no window runs in mode 2 (README).
 */
interface DaydreamWindow {
    fun finishDaydream()
}
