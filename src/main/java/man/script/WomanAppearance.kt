/*
 * Dresses a woman at random according to the current temperature, then tints the matching armature
 * layers. onUpdate runs the inherited update first, then picks hat, hair, coat, jacket, strap,
 * blouse, skirt, sleeves, collar or scarf, gloves, bag, hand state, shoes and body color, and
 * stores them in fields. buildArmature then calls the add*Layers helpers, which read those fields
 * to color or reveal named displays on named bones. Until onUpdate runs, the helpers see the
 * fields' initial defaults.
 */
package man.script

import app.random.RandomUtil
import app.random.ActionSequence
import app.util.GuideGate
import app.color.HslConverter
import app.armature.Armature
import app.armature.ArmatureFactory
import app.armature.ArmatureBone
import app.random.RandomSource
import rs.lib.mp.pixi.DisplayObjectContainer

open class WomanAppearance(private val woman: WomanCreature, armatureFactory: ArmatureFactory) :
    BalloonSkin(woman, armatureFactory) {
    companion object {
        // Each id takes the next free slot of its counter; the counter ends up as the weight array size
        private var nextHairId = 0

        /**
         * The ids run from 0 to 4, so nextHairId ends at 5 and hairWeights gets five slots, one
         * for each named style.
         */
        private val HAIR_SHORT_ID = nextHairId++
        private val HAIR_LONG_ID = nextHairId++
        private val HAIR1_ID = nextHairId++
        private val HAIR2_ID = nextHairId++
        private val HAIR3_ID = nextHairId++
        private val HAIR_NAMES = mapOf(
            HAIR_SHORT_ID to "hairShort",
            HAIR_LONG_ID to "hairLong",
            HAIR1_ID to "hair1",
            HAIR2_ID to "hair2",
            HAIR3_ID to "hair3"
        )

        /**
         * Starts at 1 so that 0 is left as "no hat": HAT is 1, CAP is 2, BERET is 3, and the
         * counter ends at 4, giving three real types.
         */
        private var hatTypeCount = 1

        private val HAT_TYPE = hatTypeCount++

        private val CAP_TYPE = hatTypeCount++

        private val BERET_TYPE = hatTypeCount++

        private var nextBootId = 0

        /**
         * Starts at 0, so BOOT is 0 and SHOE is 1; legWeights has two slots and every slot is a
         * real footwear type.
         */
        private val BOOT_TYPE = nextBootId++

        private val SHOE_TYPE = nextBootId++

        private var armWeightCount = 1

        /**
         * Slot 0 means neither. In onUpdate, SLEEVE_LONG_INDEX (1) selects a collar and
         * SLEEVE_SHORT_INDEX (2) selects a scarf, so armWeights has three slots.
         */
        private val SLEEVE_LONG_INDEX = armWeightCount++

        private val SLEEVE_SHORT_INDEX = armWeightCount++

        private var skirtWeightCount = 1

        /**
         * Slot 0 means no skirt, SKIRT_TYPE is 1 and MINI_SKIRT_TYPE is 2, so skirtWeights has
         * three slots.
         */
        private val SKIRT_TYPE = skirtWeightCount++

        private val MINI_SKIRT_TYPE = skirtWeightCount++

        private var bagTypeCount = 1

        /**
         * Bag type 0 means no bag; these public ids (1 and 2) are the values colorPicker hands
         * out.
         */
        val HAND_BAG_TYPE = bagTypeCount++

        val BIG_BAG_TYPE = bagTypeCount++
    }

    private var hasCollar = false

    private var hasScarf = false

    private var hasCoat = false

    private var hasJacket = false

    private var jacketColor = 0xffffff

    private var hasBlouse = false

    private var blouseColor = 0xffffff

    private var hasStrap = false

    private var strapColor = 0xffffff

    /**
     * Companion counters are final before any instance exists, so this array and the other weight
     * arrays are sized from finished counts.
     */
    private val skirtWeights = FloatArray(skirtWeightCount)

    private var skirtType = 0

    private var skirtColor = 0x303030

    private var hasLongSleeves = false

    private var hasGloves = false

    private var gloveColor = 0xffffff

    /**
     * Pairs of weight and bag type, which onUpdate reads as bagType: 0.8 for no bag and 0.1 for
     * each bag.
     */
    var colorPicker =
        ActionSequence(*arrayOf(Pair(0.8f, 0), Pair(0.1f, HAND_BAG_TYPE), Pair(0.1f, BIG_BAG_TYPE)))

    private var bagType = 0

    private var bagColor = 0xffffff

    private var hairStyle = HAIR_SHORT_ID

    private val hairWeights = FloatArray(nextHairId)

    private val legWeights = FloatArray(nextBootId)

    private var shoeType = SHOE_TYPE

    private val armWeights = FloatArray(armWeightCount)

    init {
        variant = 9
    }

    /**
     * Every display tinted here sits on the CoatBody bone. Collar and scarf take coatColor even
     * when no coat is worn, and skirtType 0 tints no skirt at all.
     */
    private fun addCoatLayers(bone: Armature) {
        val coatBoneName = "CoatBody"
        val coatBone = bone.requireBone(coatBoneName)
        if (hasCollar) coatBone.setLightColor("collar", this.coatColor)
        if (hasScarf) coatBone.setLightColor("scarf", this.coatColor)
        if (hasJacket) {
            coatBone.setLightColor("jacket", this.jacketColor)
        }
        if (hasCoat) {
            coatBone.setLightColor("coat", this.coatColor)
        }
        if (hasBlouse) {
            coatBone.setLightColor("blouse", this.blouseColor)
        }
        if (skirtType == SKIRT_TYPE) {
            coatBone.setLightColor("skirt", this.skirtColor)
        }
        if (skirtType == MINI_SKIRT_TYPE) {
            coatBone.setLightColor("miniSkirt", this.skirtColor)
        }
        if (hasStrap) {
            coatBone.setLightColor("strap", this.strapColor)
        }
        if (hasCoat || hasJacket) coatBone.findDisplay("buttons")
    }

    /**
     * Glasses and sunglasses exclude each other through glassesType, and the mask is added on its
     * own.
     */
    private fun addFaceLayers(bone: ArmatureBone) {
        bone.setLightColor("face", skinColor)
        bone.setLightColor("skin", skinColor)
        bone.createColoredDisplay("brow", hairColor)
        if (this.glassesType == BalloonSkin.GLASSES_TYPE) {
            bone.findDisplay("glasses")
        } else if (this.glassesType == BalloonSkin.SUNGLASSES_TYPE) {
            bone.findDisplay("sunglasses")
        }
        if (hasMask) {
            bone.findDisplay("medMask")
        }
    }

    private fun addHairLayer(bone: ArmatureBone) {
        // Returns without coloring when hairStyle has no entry in HAIR_NAMES.
        val name = HAIR_NAMES[hairStyle] ?: return
        bone.requireChild(name).color = hairColor
    }

    /**
     * Handles three bone layouts: a Hand bone, a Shoulder/Forearm pair, or a Hand bone holding
     * shoulder and forearm child containers. Sleeves take jacketColor when a jacket is worn,
     * otherwise coatColor.
     */
    private fun addHandLayers(bone: Armature, side: String) {
        var sleeveBone: ArmatureBone? = null
        var armBone: ArmatureBone? = null

        var color = this.coatColor
        if (hasJacket) {
            color = this.jacketColor
        }
        var handBone = bone.findBone("Hand$side")
        if (handBone != null) {
            // Since && binds tighter than ||, the hand is hidden either when a non-default state
            // applies to this side or when state is 2 and this is the right hand. For example,
            // state 2 hides Right whatever handSide is.
            if (handState != BalloonSkin.HAND_STATE_DEFAULT && handSide == side || handState == 2 && side == "Right") {
                handBone.isVisible = false
                return
            }
            if (bagType == HAND_BAG_TYPE) {
                handBone.setLightColor("handBag", bagColor)
            }
            if (bagType == BIG_BAG_TYPE) {
                handBone.setLightColor("bigBag", bagColor)
            }
        } else {
            // With no Hand bone, the code falls back to the Shoulder/Forearm pair; a non-null
            // armBone marks this layout.
            handBone = bone.findBone("Shoulder$side")
            if (handBone != null) {
                sleeveBone = bone.findBone("Forearm$side")
                armBone = handBone
            }
        }
        // Neither a Hand bone nor a Shoulder bone exists for this side, so there is nothing to
        // tint.
        if (handBone == null) {
            return
        }

        if (armBone != null) {
            // Separate shoulder and forearm bones
            if (hasLongSleeves) {
                armBone.setLightColor("sleeve", color)
            } else {
                armBone.setLightColor("skin", this.skinColor)
            }

            // Throws IllegalStateException if Shoulder exists without the matching Forearm.
            val displaySleeveBone = checkNotNull(sleeveBone)
            if (hasLongSleeves) {
                displaySleeveBone.setLightColor("sleeve", color)
            }

            if (hasGloves) {
                displaySleeveBone.setLightColor("glove", this.gloveColor)
            }

            // Gloves over long sleeves leave no forearm skin visible, so the skin tint is skipped.
            if (hasGloves && hasLongSleeves) return

            displaySleeveBone.setLightColor("skin", this.skinColor)
        } else if (handBone.findChild("shoulder") != null) {
            // Hand bone that holds the shoulder and forearm as child containers
            val shoulder = handBone.getChildByName("shoulder") as DisplayObjectContainer
            val forearm = handBone.getChildByName("forearm") as DisplayObjectContainer
            if (hasLongSleeves) {
                handBone.setLightColorIn(shoulder, "sleeve", color)
            } else {
                handBone.setLightColorIn(shoulder, "skin", this.skinColor)
            }
            if (hasLongSleeves) {
                handBone.setLightColorIn(forearm, "sleeve", color)
            }
            if (hasGloves) {
                handBone.setLightColorIn(forearm, "glove", this.gloveColor)
            }
            // Same rule as the shoulder layout: skin shows unless both long sleeves and gloves are
            // worn.
            if (!hasLongSleeves || !hasGloves) {
                handBone.setLightColorIn(forearm, "skin", this.skinColor)
            }
        } else {
            if (hasLongSleeves) {
                handBone.setLightColor("sleeve", color)
            }
            if (hasGloves) {
                handBone.setLightColor("glove", this.gloveColor)
            }
            if (!hasGloves || !hasLongSleeves) {
                handBone.setLightColor("skin", this.skinColor)
            }
        }
    }

    /**
     * HandDown and HandBabyCarriage are shown and tinted only in their own state. Left, Right and
     * Umbrella always go through addHandLayers, which returns when neither a Hand bone nor a
     * Shoulder bone exists.
     */
    private fun addArmLayers(skin: Armature) {
        skin.findBone("HandDown")?.let { downHand ->
            downHand.isVisible = handState == BalloonSkin.HAND_STATE_DOWN
            if (downHand.isVisible) {
                addHandLayers(skin, "Down")
            }
        }
        skin.findBone("HandBabyCarriage")?.let { hand ->
            hand.isVisible = handState == 2
            if (hand.isVisible) {
                addHandLayers(skin, "BabyCarriage")
            }
        }
        addHandLayers(skin, "Left")
        addHandLayers(skin, "Right")
        addHandLayers(skin, "Umbrella")
    }

    private fun addHeadLayers(bone: Armature) {
        // Requires a Head bone, then tints face, hair and hat in that order; the head accessory is
        // added only when hasHeadWear is set.
        val headBone = bone.requireBone("Head")
        addFaceLayers(headBone)
        addHairLayer(headBone)
        addHatLayers(headBone)
        if (hasHeadWear) {
            addHeadAccessory(headBone)
        }
    }

    private fun addHatLayers(bone: ArmatureBone) {
        // Type 0 matches no branch, so no hat display is colored; hatBack is optional and is
        // tinted only if found.
        val type = hatType
        if (type == HAT_TYPE) {
            bone.requireChild("hat").color = hatColor
            bone.findDisplay("hatBack")?.let { h ->
                h.color = hatColor
            }
        } else if (type == CAP_TYPE) {
            bone.requireChild("cap").color = hatColor
        } else if (type == BERET_TYPE) {
            bone.requireChild("beret").color = hatColor
        }
    }

    private fun addLegLayers(bone: Armature, side: String) {
        // Leg skin is always tinted; exactly one of boot or shoe follows, because legWeights holds
        // only those two types.
        val legBone = bone.requireBone("Leg$side")
        legBone.setLightColor("skin", skinColor)
        if (shoeType == BOOT_TYPE) {
            legBone.setLightColor("boot", this.shoeColor)
        }
        if (shoeType == SHOE_TYPE) {
            legBone.setLightColor("shoe", this.shoeColor)
        }
    }

    /**
     * Both sides need Thigh and Leg bones, since requireBone is used for each.
     */
    private fun addLimbLayers(skin: Armature) {
        addThighLayer(skin, "Left")
        addThighLayer(skin, "Right")
        addLegLayers(skin, "Left")
        addLegLayers(skin, "Right")
    }

    private fun addThighLayer(bone: Armature, side: String) {
        bone.requireBone("Thigh$side").setLightColor("skin", skinColor)
    }

    private fun updateHairVariant() {
        val weather = woman.weather
        val temp = weather.temperature.value

        // f1 is the chance of wearing no hat: 0.2 at 10° and 15°, and 0.8 at 25°, with a jump in
        // formula at 15°.
        val f1 =
            if (temp < 15) GuideGate.map(temp, -2f, 10f, 0f, 0.2f) else GuideGate.map(
                temp,
                15f,
                25f,
                0.2f,
                0.8f
            )

        val instance = RandomSource.Default
        // nextFloat is in [0,1), so multiplying by 3 and truncating gives 0..2, and adding 1 picks
        // HAT, CAP or BERET evenly.
        hatType = if (instance.nextFloat() < f1) 0 else (instance.nextFloat() * (hatTypeCount - 1)).toInt() + 1

        // A new cloth color is drawn only while hatColor is -1; any other value carries over to
        // later updates.
        if (hatColor == -1) {
            hatColor = RandomUtil.pickRandomInt(Location2.clothColors())
        }
    }

    override fun onUpdate() {
        super.onUpdate()
        val weather = woman.weather
        val temp = weather.temperature.value
        // The hat is chosen first because glove, shoe and bag colors below can copy hatColor.
        updateHairVariant()
        hairColor = RandomUtil.pickRandomInt(Street.hairColors())
        if (skinColor == 0x555555) {
            hairColor = 0
        }
        // Slot 0 is HAIR_SHORT_ID, so the next lines overwrite it with 0.5 and all five styles end
        // up equally weighted.
        hairWeights[0] = 0f
        hairWeights[HAIR_LONG_ID] = 0.5f
        hairWeights[HAIR_SHORT_ID] = 0.5f
        hairWeights[HAIR1_ID] = 0.5f
        hairWeights[HAIR2_ID] = 0.5f
        hairWeights[HAIR3_ID] = 0.5f
        hairStyle = RandomUtil.weightedIndex(hairWeights)
        updateBody()
        updateLegs()
        // The coat chance f3 is 1 at 0° and falls toward 0 just below 20°, then rises to 0.3 at
        // 20° and above, because f2 adds 0.3 there.
        val f2 = if (temp < 20) 0f else 0.3f
        val f3 = f2 + GuideGate.map(temp, 0f, 20f, 1f, 0f)
        val instance = RandomSource.Default
        hasCoat = instance.nextFloat() < f3
        coatColor = RandomUtil.pickRandomInt(Location2.clothColors())
        // A jacket comes half the time, and always when there is no coat below 20°.
        hasJacket = instance.nextFloat() < 0.5 || !hasCoat && temp < 20
        jacketColor = RandomUtil.pickRandomInt(Location2.clothColors())
        // A strap needs a coat and no jacket, at 50%; its color is the coat color with lightness
        // times 0.85, so 0.6 becomes 0.51.
        val z = hasCoat && !hasJacket && instance.nextFloat() < 0.5f
        hasStrap = z
        if (z) {
            HslConverter.rgbToHsl(coatColor, this.hsl)
            hsl.setLightness(hsl.getLightness() * 0.85f)
            strapColor = HslConverter.hslToRgb(this.hsl)
        }
        // A blouse is worn only when there is neither a coat nor a jacket.
        hasBlouse = !hasCoat && !hasJacket
        if (hasBlouse) {
            blouseColor = RandomUtil.pickRandomInt(Location2.clothColors())
        }
        // With a coat there is no skirt. Without one, slot 0 is zeroed, so the choice is 80% skirt
        // and 20% mini skirt.
        skirtType = 0
        if (!hasCoat) {
            skirtWeights[0] = 0f
            skirtWeights[SKIRT_TYPE] = 0.8f
            skirtWeights[MINI_SKIRT_TYPE] = 0.2f
            skirtType = RandomUtil.weightedIndex(skirtWeights)
            skirtColor = RandomUtil.pickRandomInt(Location2.skirtColors())
        }
        // The long-sleeve chance is 1 at 15° and 0.2 at 25°, and long sleeves need a coat or a
        // jacket.
        val f4 = GuideGate.map(temp, 15f, 25f, 1f, 0.2f)
        hasLongSleeves = (hasCoat || hasJacket) && instance.nextFloat() < f4
        val weatherShading = armWeights
        // The collar weight goes from 1 at 0° to 0 at 10° and is forced to 0 without long sleeves,
        // so collars come only with long sleeves.
        weatherShading[SLEEVE_LONG_INDEX] = GuideGate.map(temp, 0f, 10f, 1f, 0f)
        if (!hasLongSleeves) {
            weatherShading[SLEEVE_LONG_INDEX] = 0f
        }
        // The scarf weight goes from 1 at -10° to 0 at 10°, while the "neither" weight rises from
        // 0 to 1 over the same range.
        weatherShading[SLEEVE_SHORT_INDEX] = GuideGate.map(temp, -10f, 10f, 1f, 0f)
        weatherShading[0] = GuideGate.map(temp, -10f, 10f, 0f, 1f)
        val weightedIndex = RandomUtil.weightedIndex(weatherShading)
        hasCollar = weightedIndex == SLEEVE_LONG_INDEX
        hasScarf = weightedIndex == SLEEVE_SHORT_INDEX
        // The glove chance is 1 at -5° and 0.2 at 15°.
        val f5 = GuideGate.map(temp, -5f, 15f, 1f, 0.2f)
        hasGloves = instance.nextFloat() < f5
        if (hasGloves) {
            // Glove color splits 20% fixed dark, 30% hat, 20% coat and 30% jacket. Coat and jacket
            // colors are drawn even when not worn.
            val d = instance.nextFloat()
            gloveColor = if (d < 0.2) {
                0x222222
            } else if (d < 0.5) {
                hatColor
            } else if (d < 0.7) {
                coatColor
            } else {
                jacketColor
            }
        }
        bagType = colorPicker.pick()
        // handState is chosen only while it is -1 and kept on later updates. A big bag always
        // lowers the hand, other bags do so 20% of the time, and no bag keeps the default.
        if (handState == -1) {
            handState = BalloonSkin.HAND_STATE_DEFAULT
            if (bagType == BIG_BAG_TYPE || bagType != 0 && instance.nextFloat() < 0.2) {
                handState = BalloonSkin.HAND_STATE_DOWN
            }
        }
        val legWeights = legWeights
        // The shoe weight goes from 0.01 at 5° to 1 at 15°; the boot weight goes from 1 at 5° to
        // 0.1 at 20°.
        legWeights[SHOE_TYPE] = GuideGate.map(temp, 5f, 15f, 0.01f, 1f)
        legWeights[BOOT_TYPE] = GuideGate.map(temp, 5f, 20f, 1f, 0.1f)
        shoeType = RandomUtil.weightedIndex(legWeights)
        if (shoeType == BOOT_TYPE) {
            shoeColor = RandomUtil.pickRandomInt(Location2.bootColors())
        } else {
            // Shoes copy 0, hat, glove or coat color (10/30/30/30%). gloveColor keeps its earlier
            // or initial value when no gloves were picked this update.
            val d2 = instance.nextFloat()
            val i = if (d2 < 0.1) {
                0
            } else if (d2 < 0.4) {
                hatColor
            } else if (d2 < 0.7) {
                gloveColor
            } else {
                coatColor
            }
            shoeColor = i
            val f = HslConverter.rgbToHsl(i, this.hsl)
            // Caps are applied so that, for example, lightness 0.7 and saturation 0.8 become 0.4
            // and 0.5.
            f.setLightness(f.getLightness().coerceAtMost(0.4f))
            f.setSaturation(f.getSaturation().coerceAtMost(0.5f))
            shoeColor = HslConverter.hslToRgb(f)
        }
        // Without a bag, bagColor keeps its previous value.
        if (bagType != 0) {
            val d3 = instance.nextFloat()
            if (d3 < 0.5) {
                bagColor = hatColor
            } else {
                bagColor = shoeColor
            }
        }
        val i2 = RandomUtil.pickRandomInt(Location2.baseColors())
        shape = i2
        val hsl2 = HslConverter.rgbToHsl(i2, this.hsl)
        // Raises lightness to at least 0.9 and limits saturation to 0.25, so lightness 0.5 and
        // saturation 0.8 become 0.9 and 0.25.
        hsl2.setLightness(hsl2.getLightness().coerceAtLeast(0.9f))
        hsl2.setSaturation(hsl2.getSaturation().coerceAtMost(0.25f))
        bodyColor = HslConverter.hslToRgb(hsl2)
        pose = "plain"
    }

    override fun buildArmature(name: String): Armature {
        // Tints the armature built by the superclass using the fields set in onUpdate.
        val bone = super.buildArmature(name)
        addHeadLayers(bone)
        addCoatLayers(bone)
        addArmLayers(bone)
        addLimbLayers(bone)
        return bone
    }

    override fun getHandLayerName(bone: Armature): String {
        // Returns the same bone names that addArmLayers shows for each hand state; otherwise it
        // builds "Hand" plus the side.
        if (handState == BalloonSkin.HAND_STATE_DOWN) return "HandDown"
        if (handState == 2) return "HandBabyCarriage"
        return "Hand" + resolveHandSide(bone)
    }
}
