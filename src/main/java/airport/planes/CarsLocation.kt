package airport.planes

import app.landscape4.BaseScreen

/**
 * Stand-in (start chain: AirportLandscape): the airport's car layer beside [PlanesLocation]. Its
 * traffic is shown nowhere in the project, so it does nothing beyond [BaseScreen].
 */
class CarsLocation(name: String?, path: String?) : BaseScreen(name, path)
