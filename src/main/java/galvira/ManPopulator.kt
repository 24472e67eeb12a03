/*
 * Keeps the street scene stocked with walking, seated and idle men and tops it up over time.
 * start() subscribes to the spawn scheduler and to the landscape and weather notifiers, fills the
 * scene with populate(), and sets the scheduler's target. Each scheduler change then calls
 * refreshPopulation(true), and updateMen takes the first case that applies: a scripted cafe walk,
 * a spawn along a route, a visit spot, or a routed walk between two random locations. Men that
 * leave are detached and disposed by manExitListener. dispose() undoes what start() subscribed,
 * and the disposed flag makes it run only once.
 */
package galvira

import app.street.WalkTask
import app.seating.SeatApproach as BenchLocation
import app.seating.StreetBench
import app.seating.SittingBehavior as SitDownScript
import street.cafe.CafeChair
import report.ErrorReporter
import app.thunder.LandscapeContextDelta
import man.script.Man
import galvira.SpawnBehavior as ActorSlot
import galvira.SpawnBehavior as SpawnPoint
import man.ManFactory
import man.script.ManRouteScript
import man.ManSpawnScript
import man.script.StreetRouter
import man.script.placeAt
import man.script.setup
import app.random.RandomSource
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.severe
import rs.lib.mp.gl.actor.ActorEvent
import app.random.RandomUtil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

public open class ManPopulator(welriVex: StreetLife) {
	var welriVex: StreetLife = welriVex
		private set
	/**
	 * Base population at full walk speed, scaled in computeTargetMenCount; the JvmName keeps the
	 * generated setter from clashing with setMaxMen(Int).
	 */
	@set:JvmName("changeMaxMen") protected var maxMen = 25;

	/**
	 * Created the first time updateRainEffect sees wet weather, then kept and only toggled on and
	 * off.
	 */
	var effect: AvenueWalkScript? = null
		private set
	private var disposed = false;
	/**
	 * Its size is what the scheduler and the stats see as the current count, so it must change
	 * only through addMan and removeMan.
	 */
	private val men = ArrayList<Man>();
	val walkSpeed = WalkSpeed(welriVex.context);
	val router = StreetRouter(welriVex);
	private val clock = welriVex.context.renderer.frameTimer;
	private var spawner = SpawnScheduler(clock);

	var manFactory = ManFactory(welriVex.creatureContext)
		private set
	/**
	 * Clock time after which updateMen starts the next scripted cafe walk; -1 counts as already
	 * due until updateNextScriptTime sets it.
	 */
	private var nextScriptTime = -1f;

	/**
	 * Scales a random fraction by the list size and truncates it: with 4 locations and a roll of
	 * 0.6, the index is 2.
	 */
	private fun pickRandomSpot(): ActorSlot{
		val index = (welriVex.visitLocations.size * RandomSource.nextFloat()).toInt();
		return welriVex.visitLocations[index];
	}


	/**
	 * Only a delta with landscapeDelta.all set recomputes the target; the cast expects every
	 * onChange event to carry a LandscapeContextDelta.
	 */
	private val landscapeListener = object : ChangeListener<DeltaEvent> {
		override fun onEvent(value: DeltaEvent) {
			val delta = value.delta as LandscapeContextDelta;
			val landscapeDelta = delta.landscapeDelta;
			if (landscapeDelta != null && landscapeDelta.all) {
				restartSpawner();
			}
		}
	};

	private val weatherListener = object : ChangeListener<Any?> {
		override fun onEvent(value: Any?) {
			updateRainEffect();
		}
	};


	/**
	 * Each scheduler change adds one man using the crowd options, then re-arms the scheduler with
	 * a fresh target.
	 */
	private val spawnListener = object : ChangeListener<Any?> {
		override fun onEvent(value: Any?) {
			refreshPopulation(true);
			restartSpawner();
		}
	};

	// Releases a man that has left the street.
	private val manExitListener = object : ChangeListener<ActorEvent> {
		override fun onEvent(value: ActorEvent) {
			val man = value.actor as Man;
			// The listener removes itself first so that it does not stay on the disposed man; the
			// man is taken out of the container only if it is still parented there.
			man.onExit.remove(this);
			if (man.parent === welriVex.getContainer()) {
				welriVex.getContainer().removeChild(man);
			}
			man.dispose();
		}
	};


	/**
	 * Interval and target are set before update() so that the update uses the new values.
	 */
	private fun restartSpawner() {
		val target = computeTargetMenCount();
		spawner.setBaseInterval(20000f)
		spawner.setTargetCount(target);
		spawner.update();
	}
	private fun updateMenCount() {
		val n = men.size;
		spawner.setCurrentCount(n);

		welriVex.context.stats.setMenCount(n);
	}
	/**
	 * A max of -1 means the computed target. Men already in the list are subtracted: with a target
	 * of 12 and 5 men, refreshPopulation(false) runs 7 times, and a result of zero or less runs
	 * nothing.
	 */
	fun populate(max: Int = -1) {
		if (!StreetLife.menControllerEnabled || !welriVex.context.getState().men.isEnabled()) return;
		seatWaitingMen();
		dispatchStreetWalkers();
		spawnAmbientWalkers();
		var n = if (max == -1) computeTargetMenCount() else max;
		n -= men.size;

		for (i in 0..<n) refreshPopulation(false);
	}



	/**
	 * Profile-projection men appear at a random street spot. Others appear on a street half the
	 * time and at a random avenue location otherwise, unless there are no avenues.
	 */
	private fun chooseEntrance(man: Man): StreetLocation {
		if (man.isProfileProjection) {
			return randomiseStreetSpot(null);
		}
		val probA = RandomSource.nextFloat();
		val loc = if (probA < 0.5 || man.isProfileProjection
				|| welriVex.avenues.size == 0) randomiseStreetSpot(null) else randomiseAvenueLocation(null);
		return loc;
	}

	private fun createIdleMan(): Man {
		val man = manFactory.create(6);
		man.isIdle = true;
		man.isWalking = false;
		man.setup();

		return man;
	}

	/**
	 * The scheduler listener is added before restartSpawner so that changes caused by its update
	 * are handled.
	 */
	fun start() {
		spawner.changed.add(spawnListener)

		populate();
		restartSpawner();

		updateNextScriptTime();

		updateRainEffect();
		val context = welriVex.context;
		context.onChange.add(landscapeListener);
		context.weather.changeNotifier.add(weatherListener);
	}

	/**
	 * A profile-projection man leaves by the end opposite his start anchor (1 goes to 2, 2 goes to
	 * 1), or by a random end when the anchor is -1; a start road that is not a Street throws.
	 */
	fun randomiseRouteFinish(man: Man, start: StreetLocation, forceCover: Boolean = false): StreetLocation {

		if (man.isProfileProjection) {
			if (start.road !is Street) throw IllegalStateException("start.road is not Street for profileProjection");
			// Leave by the end opposite to the known anchor, or by a random end.
			var anchor: Int = 2;
			if (start.anchor == -1) {
				anchor = if (RandomSource.nextFloat() < 0.5) 1 else 2;
			} else {
				anchor = if (start.anchor == 1) 2 else 1
			}
			if (start.road !is Street) severe("road is not Street");
			return randomiseStreetEntrance(start.road as Street, anchor);
		} else {
			return chooseRoute(man, start, forceCover);
		}
	}

	/**
	 * A free seat on an available bench is filled when a roll is at most sitChance times walk
	 * speed. With a chance of 0.4 and a speed of 0.5, that is a roll of 0.2 or lower. The roll is
	 * drawn before the occupancy check.
	 */
	private fun seatWaitingMen() {
		val growth = walkSpeed.speed;
		val n = welriVex.benches.size;
		for (i in 0..<n) {
			val bench = welriVex.benches[i];
			if (!bench.isAvailableForSeating()) continue;
			val seatCount = bench.seatCount;
			for (j in 0..<seatCount) {
				val roll = RandomSource.nextFloat();
				if (roll > bench.sitChance() * growth) continue;
				if (bench.seats[j].isOccupied) continue;
				val man = createManOfKind(6);
				man.onExit.add(manExitListener);
				val seat = bench.occupySeat(man, j);
				if (seat == null) {
					ErrorReporter.report(IllegalStateException("seat not found"));
				} else {
					val script = SitDownScript(bench, seat);
					// An instant script makes the man appear already seated instead of walking to
					// the seat.
					script.instant = true
					man.runScript(script)
				}
			}
		}
	}
	fun sendManToSpot(chair: CafeChair?) {
		val man = createIdleMan();
		man.placeAt(chair);
	}
	/**
	 * Runs only with a lit cafe in good weather. With brightness 0.5 and 6 chairs, n is 3; the
	 * count is 0.5 plus RandomUtil.lerp over n plus or minus 0.75, clamped to the range from 0 to
	 * the chair count, then floored.
	 */
	private fun dispatchStreetWalkers() {
		val crowdLayer = welriVex.cafeController;
		if (crowdLayer == null || !crowdLayer.isLit || !crowdLayer.isGoodWeather()) return;

		val n = crowdLayer.getBrightness() * crowdLayer.getChairCount();
		val count = 0.5f + RandomUtil.lerp(n - 0.75f, n + 0.75f);
		var f = count;
		f = min(crowdLayer.getChairCount().toFloat(), max(0f, f));
		var i = floor(f).toInt();
		// Two or more fills both special chairs first; any nonzero remainder sends one more man to
		// a chair from pickChair(true).
		if (i >= 2) {
			val specialChairs = crowdLayer.getSpecialChairs();
			sendManToSpot(specialChairs[0]);
			sendManToSpot(specialChairs[1]);
			i -= 2;
		}
		if (i != 0) {
			sendManToSpot(crowdLayer.pickChair(true));
		}
	}
	/**
	 * The spawn point comes from a random index, the index variable is then reused to pick end 1
	 * or 2, and the script ticks on the renderer's frame timer and disposes itself.
	 */
	fun spawnAlongRoute() {
		val bodyKind = 1;
		val man = createManOfType(bodyKind);

		val spawnLocations = welriVex.spawnLocations;
		val n = spawnLocations.size;
		var index = (n * RandomSource.nextFloat()).toInt();
		val location = (spawnLocations[index] as? SpawnPoint) ?: return;
		index = if (RandomSource.nextFloat() < 0.5) 1 else 2;
		val script = ManSpawnScript(man, location, index);
		script.setAutoDispose(true);
		script.ticker = welriVex.context.renderer.frameTimer;
		script.start();
	}

	fun addMan(man: Man) {
		men.add(man);
		updateMenCount();
	}

	fun removeMan(man: Man) {
		val index = men.indexOf(man);
		if (index == -1) severe("Man.dispose(), man not found in StreetLife.men");
		men.removeAt(index);
		updateMenCount();
	}

	/**
	 * A man made here gets the exit listener, so leaving disposes him.
	 */
	fun createMan(): Man {
		val man = manFactory.createPlain();
		man.setup();
		man.onExit.add(manExitListener);
		return man;
	}


	/**
	 * Removes exactly the listeners that start() added, then stops the scheduler and disposes the
	 * factory and the rain effect.
	 */
	public fun dispose() {
		if (disposed) return;
		disposed = true;
		val context = welriVex.context;
		context.onChange.remove(landscapeListener);
		context.weather.changeNotifier.remove(weatherListener);

		manFactory.dispose();

		spawner.changed.remove(spawnListener);
		spawner.stop();

		effect?.dispose();
		effect = null;
	}
	fun findStreetLocation(man: Man, start: StreetLocation): StreetLocation = randomiseRouteFinish(man, start)

	fun findRoute(start: StreetLocation, finish: StreetLocation): ArrayList<StreetLocation> = routeBetween(start, finish)

	fun createMan(kind: Int): Man = createManOfType(kind)

	fun createManOfType(k: Int): Man {
		val man = manFactory.create(k)
		man.setup()
		return man;
	}

	fun setMaxMen(f: Int) {
		maxMen = f;
	}

	/**
	 * A kind of -1 lets hour and weather decide. When canSpawnMen holds, kind 4 is tried, then the
	 * special kind 5. Otherwise only kind 5 is tried, and the fallback is kind 3 instead of 1.
	 * Kind 6 is flagged idle and not walking before setup.
	 */
	protected open fun createManOfKind(kind: Int): Man {
		val canSpawn = canSpawnMen();
		var bodyKind: Int = kind;
		var man: Man? = null;
		// -1 lets the hour and the landscape context choose the kind
		if (bodyKind == -1) {
			if (canSpawn) man = trySpawnUmbrellaMan();
			if (man == null ) man = trySpawnDefault();
			bodyKind = if (!canSpawn) 3 else 1;
		}
		if (man == null) {
			man = manFactory.create(bodyKind);
			if (bodyKind == 6) {
				man.isIdle = true;
				man.isWalking = false;
			}
			man.setup();
		}
		return man;
	}

	protected fun updateMen(useCrowd: Boolean) {
		// Time for the next scheduled walk to a cafe chair
		if (useCrowd && welriVex.cafeController != null && nextScriptTime < clock.time) {
			startScriptedWalk();
			updateNextScriptTime();
			return;
		}
		// Crowd calls spawn along a route 10% of the time, and only when cars are enabled and
		// spawn locations exist.
		if (useCrowd && RandomSource.nextFloat() < 0.1 && StreetLife.carControllerEnabled
				&& welriVex.carController != null && welriVex.hasSpawnLocations()) {
			spawnAlongRoute();
			return;
		}
		val man = createManOfKind(-1);
		man.onExit.add(manExitListener);
		// A kind-4 man between hours 8 and 9 is routed with forceStreet, which drops the gate
		// share. Between hours 14 and 16 he skips visit spots.
		val forceCover = man.kind == 4 && isWeatherCool();
		val skipSpot = man.kind == 4 && !forceCover && isWeatherMild();
		// A crowd call has a 25% chance to enter a visit spot, and it goes there only when that
		// spot's isEnabled2 is false; otherwise it falls through to a routed walk.
		if (useCrowd && !skipSpot && RandomSource.nextFloat() < 0.25) {
			val cafe = pickRandomSpot();
			if (!cafe.isEnabled2) {
				cafe.enterMan(man)
				return;
			}
		}
		// Crowd calls start at street or avenue ends. The initial populate can start men anywhere
		// along a road, so the scene is already spread out.
		val start = if (useCrowd) randomiseEntrance(man) else chooseEntrance(man);
		val finish = randomiseRouteFinish(man, start, forceCover);
		val list = router.findRoute(start, finish);
		man.runScript(ManRouteScript(man, list));
	}



	/**
	 * With avenues disabled, f is 1 and every roll below 1 gives a street entrance. Otherwise the
	 * split is 70% street and 30% avenue, and the avenue case falls back to a street.
	 */
	fun randomiseEntrance(man: Man): StreetLocation {
		if (man.isProfileProjection) return randomiseStreetSpot(null);
		val f = if (!welriVex.avenuesEnabled) 1.0f else 0.7f;
		val num2 = RandomSource.nextFloat();
		var  loc: StreetLocation? = null;
		if (num2 < f) {
			loc = randomiseStreetEntrance();
		} else if (num2 < 1.0f) {
			loc = randomiseAvenueEntrance();
			if (loc == null) loc = randomiseStreetEntrance();
		}
		return checkNotNull(loc);
	}

	/**
	 * The delay is the picked range value divided by brightness times chair count: with brightness
	 * 0.5, 4 chairs and a pick of 10, that is 2 × 10 / 4 = 5.
	 */
	private fun updateNextScriptTime() {
		val layer = welriVex.cafeController ?: return;
		var t = 1/layer.getBrightness() * layer.delayRange.pickRandom() / layer.getChairCount();
		nextScriptTime = clock.time + t;
	}
	public fun refreshPopulation(useCrowd: Boolean) {
		updateMen(useCrowd);
	}

	protected fun trySpawnDefault(): Man? {
		return trySpawnSpecialMan();
	}

	/**
	 * Calendar entry 3 gives a 20% chance. If that fails, wet weather gives a further 10%. Both
	 * cases produce kind 5.
	 */
	private fun trySpawnSpecialMan(): Man? {
		val landscapeContext = welriVex.context
		val festiveChance = landscapeContext.getCalendar().contains(3) && RandomSource.nextFloat() < 0.2f;
		if (festiveChance || landscapeContext.weather.isWet && RandomSource.nextFloat() < 0.1f) {
			val man = manFactory.create(5);
			man.setup();
			return man;
		}
		return null;
	}

	/**
	 * True only for hours strictly between 14 and 16.
	 */
	private fun isWeatherMild(): Boolean {
		val h = welriVex.context.time.getHour();
		return h > 14f && h < 16f
	}

	/**
	 * True only for hours strictly between 8 and 9.
	 */
	private fun isWeatherCool(): Boolean {
		val h = welriVex.context.time.getHour();
		return h > 8f && h < 9f
	}

	/**
	 * Inside either hour window, a 50% roll gives a kind-4 man; outside them, this returns null.
	 */
	private fun trySpawnUmbrellaMan(): Man? {
		if (isWeatherCool()) {
			if (RandomSource.nextFloat() < 0.5f) {
				val man = manFactory.create(4);
				man.setup();
				return man;
			}
		} else if (isWeatherMild()) {
			if (RandomSource.nextFloat() < 0.5f) {
				val man = manFactory.create(4);
				man.setup();
				return man;
			}
		}
		return null;
	}

	/**
	 * The chance of ending in a disposable area is 0.2 per area, so 5 or more areas always choose
	 * one. Kind 6 may instead end at a special bench, but only when it starts at another bench's
	 * approach.
	 */
	protected open fun chooseRoute(man: Man, origin: StreetLocation?, forceStreet: Boolean): StreetLocation {
		val areas = welriVex.disposables
		val random = RandomSource;
		if (random.nextFloat() < 0.2 * areas.size) {
			val index = RandomUtil.randomInt(0, areas.size - 1);
			val area = areas[index];
			return area.createLocation();
		}
		if (ManFactory.isKind(man, 6)) {
			val specialBenches = welriVex.specialBenches;
			if (random.nextFloat() < 0.2 * specialBenches.size) {
				val index = RandomUtil.randomInt(0, specialBenches.size - 1);
				val bench = specialBenches[index];
				val seat = (bench as? StreetBench)?.createApproachFor(man);
				if (seat != null && origin is BenchLocation && origin.seat.bench !== seat.seat.bench) return seat;
			}
		}
		var probStreet: Float;
		var probAvenue: Float;

		// With spawn locations and no forcing, p splits 50% street end, 25% avenue and 25% gate;
		// otherwise the split is 70% street and 30% avenue.
		if (!forceStreet && welriVex.hasSpawnLocations()) {
			probStreet = 0.5f;
			probAvenue = 0.75f;
		} else {
				probStreet = 0.7f;
				probAvenue = 1.0f;
		}

		// Without avenues the street share also takes the avenue share
		if (!welriVex.avenuesEnabled || man.isProfileProjection) probStreet = probAvenue;

		val p = RandomSource.nextFloat();
		var loc: StreetLocation? = null;

		if (p < probStreet) {
			val streetIndex = welriVex.manStreetIndices[(RandomSource.nextFloat() * welriVex.manStreetIndices.size).toInt()];
			val road = welriVex.roads[streetIndex] as Street;

			var anchor = if (RandomSource.nextFloat() < 0.5) 1 else 2

			// Avoids leaving by the same street end the man came in at.
			if (origin != null && origin.road === road && origin.anchor == anchor) {
				anchor = if (origin.anchor != 1) 1 else 2;
			}
			loc = randomiseStreetEntrance(
					road,
					anchor
			);
		} else if (p < probAvenue) {
			var index = (RandomSource.nextFloat() * welriVex.avenues.size).toInt()
			var avenue: Avenue = welriVex.avenues[index]
			// Steps to the next avenue, wrapping around, so the man does not end on the avenue he
			// started on.
			if (origin != null && origin.road === avenue) {
				index = (index + 1) % welriVex.avenues.size
				avenue = welriVex.avenues[index]
			}
			loc = randomiseAvenueEntrance(avenue)

		} else if (p < 1.0f) {
			loc = welriVex.randomiseGate(origin as? ActorSlot);
		}
		return checkNotNull(loc);
	}


	private fun updateRainEffect() {
		val wet = welriVex.context.weather.isWet;
		if (wet && effect == null) {
			effect = AvenueWalkScript(this)
		}
		val script = effect
		script?.setEnabled(wet)
	}


	private fun startScriptedWalk() {
		val crowdLayer = welriVex.cafeController;
		if (crowdLayer == null || !crowdLayer.isLit || !crowdLayer.isGoodWeather()) return;
		val cafeChair = crowdLayer.pickChair(true);
		if (cafeChair == null) return;
		val man = createIdleMan();
		val start = welriVex.menController.randomiseEntrance(man);
		val list = welriVex.menController.router.findRoute(start, cafeChair);

		man.runScript(ManRouteScript(man, list));
	}

	/**
	 * With maxMen 25 and speed 7/12, 14.58 truncates to 14; calendar entry 3 doubles that to 28,
	 * and wet weather adds 2, giving 30.
	 */
	private fun computeTargetMenCount(): Int {
		val context = welriVex.context;
		if (!StreetLife.menControllerEnabled || !context.getState().men.isEnabled()) return 0;

		val growth = walkSpeed.speed;
		var target = (maxMen * growth).toInt();
		if (context.getCalendar().contains(3)) target *= 2;
		if (context.weather.isWet) target += 2;
		return target;
	}

	/**
	 * False before hour 7, after hour 21, or below -30 on the weather temperature value; a NaN
	 * reading is ignored.
	 */
	protected fun canSpawnMen(): Boolean {
		val context = welriVex.context;
		val hour = context.time.getHour();
		val wind = context.weather.temperature.value;
		if (hour < 7f || hour > 21f) return false;
		if (!wind.isNaN() && wind < -30) return false;
		return true;
	}

	fun spawnAmbientWalkers() {
		val areas = welriVex.disposables;
		for (area in areas) {
			val growth = walkSpeed.speed;
			// Adding 1 minus a roll before truncating rounds at random: a product of 1.3 gives 2
			// men when the roll is at most 0.3 and 1 man otherwise.
			val count = (area.walkSpeed * growth + 1 - RandomSource.nextFloat()).toInt();
			for (i in 0..<count) {
				val location = area.createSpawnLocation();
				val man = createManOfKind(-1);
				man.onExit.add(manExitListener);
				man.placeAt(location);
				man.runScript(WalkTask(area, man));
			}
		}
	}

	fun randomiseStreet(): Street {
		val index = welriVex.manStreetIndices[(RandomSource.nextFloat() * welriVex.manStreetIndices.size).toInt()];
		return welriVex.streets[index]
	}


	/**
	 * Anchor 1 starts at startX facing direction 2, and anchor 2 starts at endX facing direction
	 * 1. Z is spread between minZ and maxZ.
	 */
	fun randomiseStreetEntrance(street: Street? = null, anchor: Int = -1): StreetLocation {
		val chosenStreet = street ?: randomiseStreet();
		val loc = StreetLocation();
		loc.road = chosenStreet;
		var initialAnchor: Int;
		if (anchor == -1) {
			initialAnchor = if (RandomSource.nextFloat() < 0.5) 1 else 2;
		} else {
			initialAnchor = anchor;
		}
		loc.anchor = initialAnchor;
		if (loc.anchor == 1) {
			loc.positionX = chosenStreet.startX;
			loc.direction = 2;
		} else {
			loc.positionX = chosenStreet.endX;
			loc.direction = 1;
		}
		val probZ = RandomSource.nextFloat();
		val spanZ = chosenStreet.maxZ - chosenStreet.minZ.toFloat();
		loc.positionZ = 1.0f * chosenStreet.minZ + spanZ * (1 - probZ);

		return loc
	}

	fun randomiseStreetSpot(street: Street?): StreetLocation {
		val chosenStreet = street ?: randomiseStreet();
		val loc = StreetLocation();
		loc.road = chosenStreet;
		loc.positionX = chosenStreet.randomX();
		loc.positionZ = chosenStreet.randomZ();
		loc.direction = if (RandomSource.nextFloat() < 0.5) 1 else 2;

		return loc;
	}

	/**
	 * Null when avenues are disabled. Otherwise the man enters at the avenue's minZ with direction
	 * 3, and X comes from xAt at that Z.
	 */
	fun randomiseAvenueEntrance(avenue: Avenue? = null): StreetLocation? {
		if (!welriVex.avenuesEnabled) return null
		val chosenAvenue = avenue ?: welriVex.avenues[(RandomSource.nextFloat() * welriVex.avenues.size).toInt()]
		val loc = StreetLocation();
		loc.road = chosenAvenue;
		loc.anchor = 2
		loc.direction = 3;
		loc.positionZ = chosenAvenue.minZ.toFloat();

		loc.positionX = chosenAvenue.xAt(loc.positionZ, 3);

		return loc
	}

	public fun randomiseAvenueLocation(avenue: Avenue?, dir: Int = 0): StreetLocation {
		val chosenAvenue = avenue ?: welriVex.avenues[(RandomSource.nextFloat() * welriVex.avenues.size).toInt()]
		val loc = StreetLocation();
		loc.road = chosenAvenue;
		val probZ = RandomSource.nextFloat();
		val spanZ = chosenAvenue.maxZ - chosenAvenue.minZ.toFloat();
		loc.positionZ = 1.0f * chosenAvenue.minZ + spanZ * (probZ);
		// Keep clear of a crossing street
		val street = welriVex.findStreetAt(loc.positionZ)
		if (street != null) {
			val probA = RandomSource.nextFloat();
			// Moves Z one unit past the crossing street: for a street spanning 10 to 14, a Z of 12
			// becomes 15 or 9.
			loc.positionZ = if (probA < 0.5) 1.0f * (street.maxZ + 1) else 1.0f * (street.minZ - 1);
		}
		// With dir 0, the location keeps its default direction and X.
		if (dir != 0) {
			loc.direction = dir;
			loc.positionX = chosenAvenue.xAt(loc.positionZ, dir);
		}
		return loc
	}

	fun routeBetween(start: StreetLocation, finish: StreetLocation): ArrayList<StreetLocation> {
		return router.findRoute(start, finish);
	}

	companion object
}
