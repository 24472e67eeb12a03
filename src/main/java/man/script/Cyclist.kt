package man.script

/** Stand-in: a man that rides with a pedalling rate; no street man shown is one. */
interface Cyclist {
    var frameFreq: Float
}
