package bench

/**
 * Marks a street bench as special: StreetLife keeps such benches in specialBenches as well, and
 * ManPopulator may send a seated man from one of them to another. Callers only test for it.
 */
interface SpecialBench
