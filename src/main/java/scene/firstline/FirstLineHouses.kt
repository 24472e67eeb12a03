package scene.firstline

import app.garden.BasketDoorScene
import app.garden.GarlandDoorScene
import app.garden.GarlandShrubDoorScene
import app.garden.PlainDoorScene
import app.garden.ShrubDoorScene

// The first line's houses 0 to 4 (FirstLineScene), left to right: the garden's door scenes whose door
// stands left of house 5's (x 908), in the order of their doors' x (-208, 57, 315, 683, 897).
typealias Room = PlainDoorScene
typealias SceneItem = ShrubDoorScene
typealias AuthorItemSource = GarlandShrubDoorScene
typealias ItemSource = GarlandDoorScene
typealias CalveDorViewModel2 = BasketDoorScene
