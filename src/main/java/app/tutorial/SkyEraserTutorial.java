package app.tutorial;

import app.village.CatWalkBase;

import app.arena.ScriptArenaActor;

import app.random.RandomUtil;

import callback.Callback2;

import lang.Pair2;
import lang.Unit;

public final class SkyEraserTutorial extends CatWalkBase {

	public SkyEraserTutorial() {
		setWeight(0.8f);
	}

	@Override
	protected void onDestroy() {
	}

	@Override
	protected void onCreateSteps() {
		SkyEraserTutorial actor = this;
		// Picks one of three scripts by weight; the weights are 0.5, 0.1 and 0.1, so the first
		// script is favoured five to one over each of the others.
		RandomUtil.INSTANCE.invokeSelected(Pair2.of(0.5f, (Callback2) () -> {
			ScriptArenaActor.runScript(actor, new ItemSource(), null, 2, null);
			return Unit.INSTANCE;
		}), Pair2.of(0.1f, (Callback2) () -> {
			ScriptArenaActor.runScript(actor, new BuildConfig(), null, 2, null);
			return Unit.INSTANCE;
		}), Pair2.of(0.1f, (Callback2) () -> {
			ScriptArenaActor.runScript(actor, new RadarRequestApi(), null, 2, null);
			return Unit.INSTANCE;
		}));
	}

}
