/*
 * Empty abstract subclass of Task2 with no added members.
 */
package app.sound;

import rs.core.task.Task2;

public abstract class AbstractTask extends Task2 {
}
