/*
 * Builds a fixed set of presets once, when the class is first loaded: eleven two-float points,
 * eleven ActionSequence tables each made from (weight, value) pairs, a list of three terrain
 * names, and several color ints and color arrays. The static block assigns every final field
 * before any getter can run. Each getter returns the shared object itself, so all callers see the
 * same instances. In each kotlin Pair the first member is a Float weight and the second is either
 * a name string or an Integer color.
 */
package app.train;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import app.geometry.Vec2;

import app.random.ActionSequence;

import java.util.List;

public abstract class MapLegendPresets {

    /**
     * Eleven fixed points, each a Vec2 built from two float literals once and handed out by the
     * getters below.
     */
    private static final Vec2 pointA = new Vec2(23.75F, -99.9F);
    private static final Vec2 pointB = new Vec2(23.7F, -97.55F);
    private static final Vec2 pointC = new Vec2(10.55F, -86.05F);
    private static final Vec2 pointD = new Vec2(45.0F, -107.0F);
    private static final Vec2 pointE = new Vec2(11.65F, -116.25F);
    private static final Vec2 pointF = new Vec2(116.0F, 39.0F);
    private static final Vec2 pointG = new Vec2(11.65F, -47.4F);
    private static final Vec2 pointH = new Vec2(11.65F, -99.05F);
    private static final Vec2 pointI = new Vec2(49.65F, -86.1F);
    private static final Vec2 pointJ = new Vec2(21.55F, -73.45F);
    private static final Vec2 pointK = new Vec2(11.65F, -98.9F);

    /**
     * Declared final and assigned only in the static block below; the compiler requires each one
     * to be set exactly once there.
     */
    private static final ActionSequence containerTypes;
    private static final ActionSequence liquidTypes;
    private static final ActionSequence cropTypes;
    private static final List terrainNames;
    private static final ActionSequence ringColors;
    private static final ActionSequence pumpColors;
    private static final ActionSequence hazardTypes;
    private static final ActionSequence gasColors;
    private static final ActionSequence smokeColors;
    private static final int ruleColor;
    private static final ActionSequence fireColors;
    private static final int roadColor;
    private static final ActionSequence roadColors;
    private static final ActionSequence streamColors;
    private static final Integer[] greenColors;
    private static final int spotColor;
    private static final int greyColor;
    private static final Integer[] palette;
    private static final Integer[] altPalette;

    static {
        // One boxed Float per distinct weight, shared by every Pair that uses it; weight10, at
        // 1.0, is reused across most of the tables below.
        Float weight06 = 0.6F;
        Pair openContainerPair = new Pair(weight06, "openContainer");
        Float weight04 = 0.4F;
        Pair woodPair = new Pair(weight04, "wood");
        Float weight10 = 1.0F;
        Pair tankPair = new Pair(weight10, "tank");
        Pair ntvPair = new Pair(weight10, "ntv");
        Pair containerPair = new Pair(weight10, "container");
        Float weight02 = 0.2F;
        // Container weights are 0.6, 0.4, 1.0, 1.0, 1.0 and 0.2, which sum to 4.2 rather than 1.
        Pair[] containerPairs = { openContainerPair, woodPair, tankPair, ntvPair, containerPair, new Pair(weight02, "barrels") };
        containerTypes = new ActionSequence(containerPairs);

        // The liquid table reuses weight04 and weight10 from the container table; its eleven
        // weights sum to 6.8, with "well" lowest at 0.1.
        Pair emptyLiquidPair = new Pair(weight04, "empty");
        Float weight01 = 0.1F;
        Pair wellPair = new Pair(weight01, "well");
        Pair oilPair = new Pair(weight10, "oil");
        Pair oinkPair = new Pair(weight10, "oink");
        Pair milkPair = new Pair(weight10, "milk");
        Float weight05 = 0.5F;
        Pair waterPair = new Pair(weight05, "water");
        Pair chemPair = new Pair(weight10, "chem");
        Pair alcoholPair = new Pair(weight05, "alcohol");
        Pair sulfuricPair = new Pair(weight05, "sulfuric");
        Pair propanePair = new Pair(weight05, "propane");
        Float weight03 = 0.3F;
        Pair[] liquidPairs = { emptyLiquidPair, wellPair, oilPair, oinkPair, milkPair, waterPair, chemPair, alcoholPair, sulfuricPair, propanePair, new Pair(weight03, "vegOil") };
        liquidTypes = new ActionSequence(liquidPairs);

        // Eight crop names, each at weight 0.1, so all tie and the weights sum to 0.8.
        Pair[] cropPairs = { new Pair(weight01, "empty"), new Pair(weight01, "horizon"), new Pair(weight01, "chinese"), new Pair(weight01, "green"), new Pair(weight01, "sunrise"), new Pair(weight01, "colombos"), new Pair(weight01, "wheat"), new Pair(weight01, "bananas") };
        cropTypes = new ActionSequence(cropPairs);

        // A plain list of three names with no weights, unlike the tables around it; "empty" comes
        // first.
        terrainNames = CollectionsKt.listOf(new String[] {"empty", "coal", "sand"});
        // The color tables hold Integer colors in place of names; ring colors weigh 1.0 and 0.5,
        // summing to 1.5.
        Integer ringColorA = 14341365;
        Pair ringPairA = new Pair(weight10, ringColorA);
        Integer ringColorB = 16777215;
        Pair[] ringPairs = { ringPairA, new Pair(weight05, ringColorB) };
        ringColors = new ActionSequence(ringPairs);

        Integer pumpColorA = 6974058;
        Pair pumpPairA = new Pair(weight10, pumpColorA);
        Integer pumpColorB = 13854611;
        Pair pumpPairB = new Pair(weight05, pumpColorB);
        Integer pumpColorC = 15632944;
        Pair pumpPairC = new Pair(weight02, pumpColorC);
        Integer pumpColorD = 2785476;
        Pair pumpPairD = new Pair(weight02, pumpColorD);
        Integer pumpColorE = 5289836;
        // Five pump colors weighted 1.0, 0.5, 0.2, 0.2 and 0.1, summing to 2.0.
        Pair[] pumpPairs = { pumpPairA, pumpPairB, pumpPairC, pumpPairD, new Pair(weight01, pumpColorE) };
        pumpColors = new ActionSequence(pumpPairs);

        // Three hazard names weighted 1.0, 0.5 and 0.5, summing to 2.0.
        Pair[] hazardPairs = { new Pair(weight10, "atom"), new Pair(weight05, "biohazard"), new Pair(weight05, "scull") };
        hazardTypes = new ActionSequence(hazardPairs);

        Integer gasColorA = 5213879;
        Pair gasPairA = new Pair(weight10, gasColorA);
        Integer gasColorB = 3953788;
        Pair gasPairB = new Pair(weight02, gasColorB);
        Integer gasColorC = 5407310;
        // Gas weights are 1.0, 0.2 and 0.2, summing to 1.4.
        Pair[] gasPairs = { gasPairA, gasPairB, new Pair(weight02, gasColorC) };
        gasColors = new ActionSequence(gasPairs);

        Integer smokeColorInt = 12299169;
        // The smoke, fire, road and stream tables each hold a single pair, so that one value
        // carries the whole weight of 1.0.
        Pair[] smokePairs = { new Pair(weight10, smokeColorInt) };
        smokeColors = new ActionSequence(smokePairs);

        Integer fireColorInt = 11681866;
        // ruleColor repeats fireColorInt's literal as a primitive int; the two are written
        // separately, so editing one literal leaves the other unchanged.
        ruleColor = 11681866;
        Pair[] firePairs = { new Pair(weight10, fireColorInt) };
        fireColors = new ActionSequence(firePairs);

        // roadColor likewise repeats the literal held in roadColorInt.
        roadColor = 5931355;
        Integer roadColorInt = 5931355;
        Pair[] roadPairs = { new Pair(weight10, roadColorInt) };
        roadColors = new ActionSequence(roadPairs);

        Integer streamColorInt = 4625508;
        Pair[] streamPairs = { new Pair(weight10, streamColorInt) };
        streamColors = new ActionSequence(streamPairs);

        // Two green color ints, handed out through getGreenColors.
        greenColors = new Integer[]{ 7816756, 5399106 };
        Integer spotColorInt = 10915693;
        // spotColor and spotColorInt carry the same literal, and spotColorInt also goes into both
        // palette and altPalette below.
        spotColor = 10915693;
        greyColor = 6789014;
        // Seven colors: spotColorInt, fireColorInt and the literal also stored in greyColor fill
        // the first, third and fourth slots, and the others appear nowhere else in this class.
        palette = new Integer[]{ spotColorInt, 3564691, fireColorInt, 6789014, 12991812, 1535340, 13593915 };
        // Five colors, with spotColorInt in the third slot.
        altPalette = new Integer[]{ 4023431, 5404238, spotColorInt, 10388050, 6568748 };
    }

    public static final Vec2 getPointJ () {
        return pointJ;
    }

    public static final Vec2 getPointA () {
        return pointA;
    }

    public static final Vec2 getPointD () {
        return pointD;
    }

    public static final Vec2 getPointG () {
        return pointG;
    }

    public static final Vec2 getPointH () {
        return pointH;
    }

    public static final Vec2 getPointK () {
        return pointK;
    }

    public static final Vec2 getPointC () {
        return pointC;
    }

    public static final Vec2 getPointB () {
        return pointB;
    }

    public static final Vec2 getPointF () {
        return pointF;
    }

    public static final Vec2 getPointE () {
        return pointE;
    }

    public static final Vec2 getPointI () {
        return pointI;
    }

    public static final ActionSequence getStreamColors () {
        return streamColors;
    }

    public static final ActionSequence getPumpColors () {
        return pumpColors;
    }

    public static final ActionSequence getGasColors () {
        return gasColors;
    }

    public static final ActionSequence getFireColors () {
        return fireColors;
    }

    /**
     * Returns the shared array itself, so a write into it changes the palette for every later
     * caller.
     */
    public static final Integer[] getPalette () {
        return palette;
    }

    public static final ActionSequence getRingColors () {
        return ringColors;
    }

    public static final Integer[] getGreenColors () {
        return greenColors;
    }

    public static final ActionSequence getSmokeColors () {
        return smokeColors;
    }

    public static final ActionSequence getRoadColors () {
        return roadColors;
    }

    public static final ActionSequence getCropTypes () {
        return cropTypes;
    }

    public static final ActionSequence getHazardTypes () {
        return hazardTypes;
    }

    /**
     * Returns the list built by listOf in the static block, the same object on every call.
     */
    public static final List getTerrainNames () {
        return terrainNames;
    }

    public static final ActionSequence getLiquidTypes () {
        return liquidTypes;
    }

    public static final ActionSequence getContainerTypes () {
        return containerTypes;
    }
}
