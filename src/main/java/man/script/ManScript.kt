/*
 * Base class for man scripts: an ActorScript that also exposes its man as a mutable property.
 */
package man.script

import app.creature.ActorScript

abstract class ManScript (man: Man): ActorScript (man)  {
    var man: Man = man
}
