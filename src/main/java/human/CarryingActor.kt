package human

/** An actor that carries something while it walks (CommandGo wraps its moves in CarryAction). */
interface CarryingActor
