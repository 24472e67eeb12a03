package callback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** A callback that takes nothing, as a Kotlin () -> Unit. */
public interface Action extends Function0<Unit> {
}
