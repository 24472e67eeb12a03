package grandpa

import village.AnimationActions

/**
 * Stand-in: the wander's scenes GrandpaSceneOne to GrandpaSceneTen (GrandpaWander.createChildActors)
 * are named nowhere else and what each plays is shown nowhere: none is available, so the wander
 * never picks one.
 */
abstract class UnshownScene(id: String) : AnimationActions(id) {
    override fun isAvailable(): Boolean = false
}

class GrandpaSceneOne : UnshownScene("grandpa_scene_one")
class GrandpaSceneTwo : UnshownScene("grandpa_scene_two")
class GrandpaSceneThree : UnshownScene("grandpa_scene_three")
class GrandpaSceneFour : UnshownScene("grandpa_scene_four")
class GrandpaSceneFive : UnshownScene("grandpa_scene_five")
class GrandpaSceneSix(val variant: Int) : UnshownScene("grandpa_scene_six")
class GrandpaSceneSeven : UnshownScene("grandpa_scene_seven")
class GrandpaSceneEight : UnshownScene("grandpa_scene_eight")
class GrandpaSceneNine : UnshownScene("grandpa_scene_nine")
class GrandpaSceneTen : UnshownScene("grandpa_scene_ten")
