/*
 * Defines a cat-walking actor whose think step picks one sub-script at random: sitting, licking
 * its back or licking its front.
 */
package app.tutorial;

import app.village.CatWalkBase;

import app.arena.ScriptArenaActor;

import app.random.RandomUtil;

import callback.Callback2;

import kotlin.TuplesKt;
import kotlin.Unit;

public final class SkyEraserTutorial extends CatWalkBase {

	public SkyEraserTutorial() {
		setWeight(0.8f);
	}

	@Override
	protected void onDispose() {
	}

	@Override
	protected void onThink() {
		SkyEraserTutorial actor = this;
		// The weight given to sitting, 0.5, is five times that of each licking behavior, 0.1, and
		// RandomUtil chooses among the three pairs.
		RandomUtil.INSTANCE.invokeSelected(TuplesKt.to(0.5f, (Callback2) () -> {
			actor.runSubScript(new SitBehavior(), null);
			return Unit.INSTANCE;
		}), TuplesKt.to(0.1f, (Callback2) () -> {
			actor.runSubScript(new LickBackBehavior(), null);
			return Unit.INSTANCE;
		}), TuplesKt.to(0.1f, (Callback2) () -> {
			actor.runSubScript(new LickFrontBehavior(), null);
			return Unit.INSTANCE;
		}));
	}

}
