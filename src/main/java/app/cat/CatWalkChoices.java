/*
 * Walk script that, on entering, picks one of four cat walk variations at random. Tail and sniff
 * run as sub-scripts, while the two look variations play a track animation directly. The
 * constructor sets its speed scale to 0.8.
 */
package app.cat;

import app.arena.ScriptArenaActor;
import app.random.RandomUtil;
import app.village.CatWalkBase;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CatWalkChoices extends CatWalkBase {
    public CatWalkChoices() {
        getScriptCommands().setSpeedScale(0.8f);
    }

    @Override
    protected void onEnter() {
        // All four options carry the same 0.2 weight, so none is favoured over another. Each
        // lambda wraps a static helper because invokeSelected takes Kotlin Function0<Unit> values.
        RandomUtil.INSTANCE.invokeSelected(
                TuplesKt.to(0.2f, (Function0<Unit>) (() -> walkTail(this))),
                TuplesKt.to(0.2f, (Function0<Unit>) (() -> lookFace(this))),
                TuplesKt.to(0.2f, (Function0<Unit>) (() -> lookAround(this))),
                TuplesKt.to(0.2f, (Function0<Unit>) (() -> walkSniff(this)))
        );
    }

    @Override
    protected void doStart() {
    }

    /**
     * Helpers return Unit.INSTANCE so they satisfy the Function0<Unit> result type expected by the
     * weighted choice.
     */
    private static final Unit walkTail(CatWalkChoices catWalkChoices) {
        catWalkChoices.runSubScript(new CatWalkTail(), null);
        return Unit.INSTANCE;
    }

    private static final Unit lookFace(CatWalkChoices catWalkChoices) {
        catWalkChoices.playAnimation("walk/tracks/look_face");
        return Unit.INSTANCE;
    }

    private static final Unit lookAround(CatWalkChoices catWalkChoices) {
        catWalkChoices.playAnimation("walk/tracks/look_around");
        return Unit.INSTANCE;
    }

    private static final Unit walkSniff(CatWalkChoices catWalkChoices) {
        catWalkChoices.runSubScript(new CatWalkSniff(), null);
        return Unit.INSTANCE;
    }
}
