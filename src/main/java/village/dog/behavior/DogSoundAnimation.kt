package village.dog.behavior

import app.physics2.PlayAnimationCommand

/**
 * Plays the dog's animation [name] once (the bone dig's end); its sound is named nowhere, so it plays the
 * animation alone.
 */
class DogSoundAnimation(name: String) : PlayAnimationCommand(name)
