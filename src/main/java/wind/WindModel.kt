package wind

/** A landscape's wind (its speed moving about the weather's): the village's wind model. */
typealias WindModel = app.wind.model.DynamicWindModel
