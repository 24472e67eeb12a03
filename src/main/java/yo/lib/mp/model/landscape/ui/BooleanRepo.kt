package yo.lib.mp.model.landscape.ui

/** Where a landscape check box reads and writes its value. */
interface BooleanRepo {
    var b: Boolean
}
