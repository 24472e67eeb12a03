package sky.water

/** A sheet of waves on the water (app.landscape3.WaterPart): the wave layer under its other name. */
typealias WaterSheet = WaveLayer
