/*
 * Builds the skins, font styles and slice geometry for the app's controls, and registers one
 * initializer per control key that applies them. The init block reads atlas regions through the
 * stage getter and scales every measurement by the density read from the ControlManager. It then
 * creates six FontStyle objects and calls addInitializer for each key. Each Initializer casts the
 * incoming RsControl to one concrete type and assigns skins, fonts, paddings and sizes built from
 * the shared slices and the helper factories. Most skins are HighlightWidget instances whose
 * normal and pressed alpha and color come either from named theme keys or from fixed override
 * values.
 */
package app.indicators

import app.copyright.CopyrightBar
import app.crumbs.CrumbBar
import app.devtools.CloudPanel
import app.devtools.TopBar
import config.FeatureFlags
import app.graphics.slice.NineSlice
import app.graphics.slice.ThreePartSlice
import app.layout.Dimens.toPixels
import i18n.Localizer
import app.actor.FontStyle
import text.LabelFactory
import app.timeline.TimeBar
import app.track.NineSliceBox
import app.track.ThreeSliceBox
import app.ui.control.ControlManager
import app.ui.control.ControlSkinRegistry
import app.ui.control.HighlightWidget
import app.ui.control.NanoMonitor
import app.ui.control.RsButton
import app.ui.control.RsControl
import app.util.AdsState
import app.weather.cards.MomentInspector
import app.weather.details.BackgroundSprite
import app.weather.ui.WeatherStatePanel
import app.weather4.DayTile
import app.weather4.ForecastPanel
import app.weather4.StackedPressable
import header.LandscapeHeader
import moment.AppDisplay
import rs.lib.mp.pixi.CircleObject
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.ui.BalloonSkin
import rs.lib.mp.ui.SkinnedContainer
import rs.lib.mp.ui.Tooltip
import yo.lib.mp.gl.core.YoStage
import kotlin.math.floor

/**
 * Both the atlas (stage) and the density (scale) are read from uiManager on every access rather
 * than cached. The slice and font fields below are filled once in init and shared by every
 * initializer.
 */
open class SkinFactory(val uiManager: ControlManager) : ControlSkinRegistry() {
  companion object {

  }

  //props
  protected val roundRectSkin: NineSlice
  /**
   * Inverted round-rect slice, used for back layers such as the time bar's today-back skin.
   */
  protected val roundRectInvertedSkin: NineSlice
  /**
   * Plain rectangle region, the body of the dark, debug and transparent skins and of the fallback
   * day-tile skin.
   */
  private var rectRegion: TextureRegion
  /**
   * Tab-shaped slice, used for the day tile's front layer and its focused front.
   */
  protected val roundTabSkin: NineSlice
  protected val roundTabInvertedSkin: NineSlice
  /**
   * Three-part slice for the live button; its boundaries differ between phone and other devices.
   */
  protected val liveButtonSkin: ThreePartSlice
  protected val timeStripeSkin: ThreePartSlice
  /**
   * The cursor regions are nullable because they are loaded with getRegion rather than
   * getRegionOrThrow.
   */
  protected val cursorRegion: TextureRegion?
  protected val cursorShadowRegion: TextureRegion?
  protected val cursorGlowRegion: TextureRegion?
  private val cursorDotRegion: TextureRegion?

  //init
  init {

    // stage and scale are getters with no backing field and read uiManager, which the primary
    // constructor sets before this block runs, so they can be used before the fields below are
    // assigned.
    val roundRect = stage.getRegionOrThrow("round-rect")
    // Insets are scaled without rounding: at scale 2 the rectangle is (32, 32, 28, 28), and at
    // scale 1.5 it is (24, 24, 21, 21).
    this.roundRectSkin =
      NineSlice(roundRect, Rectangle(scale * 16, scale * 16, scale * 14, scale * 14))

    val roundRectInverted = stage.getRegionOrThrow("round-rect-inverted")
    // The same insets as round-rect, but each is floored to whole pixels: at scale 1.3 the
    // products 20.8 and 18.2 become 20 and 18.
    this.roundRectInvertedSkin =
      NineSlice(
        roundRectInverted,
        Rectangle(
          floor(16 * scale),
          floor(16 * scale),
          floor(14 * scale),
          floor(14 * scale)
        )
      )

    this.rectRegion = stage.getRegionOrThrow("rect")
    val roundTab = stage.getRegionOrThrow("round-tab")
    // The tab slice uses 24-unit values for the first two rectangle arguments and 6 for the last
    // two; at scale 2 this gives (48, 48, 12, 12).
    this.roundTabSkin =
      NineSlice(
        roundTab,
        Rectangle(
          floor(24 * scale),
          floor(24 * scale),
          floor(6 * scale),
          floor(6 * scale)
        )
      )
    val roundTabInverted = stage.getRegionOrThrow("round-tab-inverted")
    this.roundTabInvertedSkin =
      NineSlice(
        roundTabInverted,
        Rectangle(
          floor(24 * scale),
          floor(24 * scale),
          floor(6 * scale),
          floor(6 * scale)
        )
      )

    val liveTop: Float = if (FeatureFlags.isPhone) 19f else 23f
    val liveBottom: Float = if (FeatureFlags.isPhone) 28f else 40f
    // The second argument is the scaled top value and the third is the scaled distance between the
    // two values. On a phone at scale 2 they are 38 and 18; otherwise they are 46 and 34.
    this.liveButtonSkin =
      ThreePartSlice(
        stage.getRegionOrThrow("live-button-up"),
        scale * liveTop,
        (liveBottom - liveTop) * scale,
        "horizontal"
      )
    val timeStripeRegion = stage.getRegionOrThrow("time-stripe-round")
    // No orientation string is passed here, unlike the live button slice.
    this.timeStripeSkin =
      ThreePartSlice(timeStripeRegion, 14 * scale, 5 * scale)
    // These four regions feed the nullable cursor fields, which TimeBarInit later wraps in
    // TextureSprite.
    this.cursorRegion = stage.getRegion("cursor")
    this.cursorShadowRegion = stage.getRegion("cursor-shadow")
    this.cursorDotRegion = stage.getRegion("cursor-dot")
    this.cursorGlowRegion = stage.getRegion("cursor-glow")
    // Each size comes from a form-factor helper below, and the style name set right after tags the
    // FontStyle (small, medium, ampm, large, huge, smallTime).
    this.smallFontStyle = FontStyle(Fonts.instance.regularFamily, getSmallSize())
    this.smallFontStyle.setStyleName("small")

    this.mediumFontStyle = FontStyle(Fonts.instance.regularFamily, getMediumSize())
    this.mediumFontStyle.setStyleName("medium")

    this.ampmFontStyle = FontStyle(Fonts.instance.regularFamily, getAmPmSize())
    this.ampmFontStyle.setStyleName("ampm")

    // The large and huge styles use the light family; the other four use the regular family.
    this.largeFontStyle = FontStyle(Fonts.instance.lightFamily, getLargeSize())
    this.largeFontStyle.setStyleName("large")

    this.hugeFontStyle = FontStyle(Fonts.instance.lightFamily, getHugeSize())
    this.hugeFontStyle.setStyleName("huge")

    this.smallTimeFontStyle = FontStyle(Fonts.instance.regularFamily, getSmallTimeSize())
    this.smallTimeFontStyle.setStyleName("smallTime")

    // init
    this.addInitializer(CrumbSkinInit(), "RsButton")
    // Several registrations share the first key "RsButton" and differ only in the second string,
    // while CrumbSkinInit is registered with "RsButton" alone.
    this.addInitializer(TransparentButtonInit(), "RsButton", "RsButtonTransparent")
    this.addInitializer(NanoMonitorFrameInit(), "NanoMonitor")
    this.addInitializer(NanoMonitorInit(), "HeaderLocationButton")
    this.addInitializer(LocationButtonInit(), "LocationButton")
    this.addInitializer(TopBarInit(), "TopBar")
    this.addInitializer(HeaderInit(), "Header")
    this.addInitializer(RefreshSwitchInit(), "RefreshSwitch")
    this.addInitializer(
      TransparentRoundInit(),
      "transparent-round-button"
    )
    this.addInitializer(FocusSkinInit(), "round-button")
    this.addInitializer(RsButtonInit(), "RsButton", "game-button")
    this.addInitializer(ButtonSkinInit(), "RsButton", "action-button")
    this.addInitializer(LiveButtonInit(), "RsButton", "yo-live-button")
    this.addInitializer(TvButtonInit(), "RsButton", "tv-button")
    this.addInitializer(CloseButtonInit(), "RsButton", "close-button")
    this.addInitializer(MessageLabelInit(), "RsButton", "message-label")
    this.addInitializer(PointedInit(), "pointed")
    this.addInitializer(LocationIndicatorInit(), "info")
    this.addInitializer(SkinnedContainerInit(), "RsSkinnedContainer")
    this.addInitializer(TimeIndicatorInit(), "TimeIndicator")
    this.addInitializer(InspectorFolderInit(), "InspectorFolder")
    this.addInitializer(PhoneInspectorInit(), "PhoneInspector")
    // PhoneInspector and ClassicInspector each get a plain initializer plus a second one under
    // "background" that also assigns a round-rect background skin.
    this.addInitializer(PhoneInspectorBgInit(), "PhoneInspector", "background")
    this.addInitializer(ClassicInspectorInit(), "ClassicInspector")
    this.addInitializer(ClassicInspectorBgInit(), "ClassicInspector", "background")
    this.addInitializer(CrumbBarInit(), "CrumbBar")
    this.addInitializer(TooltipInit(), "CopyrightBar")
    this.addInitializer(LandscapeActionsInit(), "LandscapeActionsContainer")
    this.addInitializer(TimeBarInit(), "TimeBar")
    this.addInitializer(SeparatorInit(), "ForecastPanel")
    this.addInitializer(DayTileInit(), "DayTile")
    this.addInitializer(UnsupportedInit(), "DayTileSeparator")
    this.addInitializer(WeatherStateInit(), "WeatherStatePanel")
    // The same initializer class is registered for two panel keys, and each registration gets its
    // own instance.
    this.addInitializer(LandscapePanelInit(), "AppLandscapePanel")
    this.addInitializer(LandscapePanelInit(), "WallpaperLandscapePanel")

  }

  override fun buildSkins() {
  }

  /**
   * Plain rect sprite that uses the background keys when normal and the dark keys when pressed;
   * used by LocationIndicatorInit and LandscapeActionsInit.
   */
  private fun createDarkSkin(): DisplayObject {
    val skin = HighlightWidget(TextureSprite(this.rectRegion))
    skin.setNormalAlphaKey("backgroundAlpha")
    skin.normalColorKey = "backgroundColor"
    skin.pressedAlphaKey = "darkBackgroundAlpha"
    skin.pressedColorKey = "darkBackgroundColor"
    return skin
  }

  /**
   * Each call builds a new NineSliceBox, so the skins it returns never share a body object.
   */
  private fun createRoundRectSkin(): HighlightWidget {
    val skin = HighlightWidget(NineSliceBox(this.roundRectSkin))
    skin.setNormalAlphaKey("backgroundAlpha")
    skin.normalColorKey = "backgroundColor"
    skin.pressedAlphaKey = "darkBackgroundAlpha"
    skin.pressedColorKey = "darkBackgroundColor"
    return skin
  }

  /**
   * Circle overlay whose inner radius is 2*scale, or 4*scale on large screens (4 or 8 at scale 2).
   * Only the normal alpha and color keys are set, with no pressed keys.
   */
  private fun createSelectedSkin(): HighlightWidget {
    val shape = CircleObject()
    shape.innerRadiusValue = 2 * scale

    if (FeatureFlags.isLargeScreen) {
      shape.innerRadiusValue = 4 * scale
    }

    val skin = HighlightWidget(shape)
    skin.name = "skin"
    skin.setNormalAlphaKey("alpha")
    skin.normalColorKey = "color"
    return skin
  }

  /**
   * The default argument is evaluated on every call, so each call without a body gets its own
   * round-rect NineSliceBox. Alpha is fixed at 1 in both states and the normal color comes from
   * "focusColor".
   */
  protected fun createFocusedSkin(body: DisplayObject = NineSliceBox(roundRectSkin)): HighlightWidget {
    val skin = HighlightWidget(body)
    skin.name = "skin"
    skin.normalAlphaOverride = 1f
    skin.normalColorKey = "focusColor"
    skin.pressedAlphaOverride = 1f
    return skin
  }


  /**
   * At scale 2, toPixels receives 30 on a phone and 34 otherwise.
   */
  private fun getSmallSize(): Int {
    if (FeatureFlags.isPhone) {
      return toPixels(15 * scale)
    }
    return toPixels(17 * scale)
  }

  /**
   * Tablet is checked before phone, so a device flagged as both gets the 26-unit size.
   */
  private fun getAmPmSize(): Int {
    if (FeatureFlags.isTablet) {
      return toPixels(26 * scale)
    } else if (FeatureFlags.isPhone) {
      return toPixels(16 * scale)
    }
    return toPixels(24 * scale)
  }

  /**
   * Large screens and tablets share the 21-unit size; at scale 2 toPixels receives 42 for them and
   * 36 otherwise.
   */
  private fun getMediumSize(): Int {
    if (FeatureFlags.isLargeScreen || FeatureFlags.isTablet) {
      return toPixels(21 * scale)
    }
    return toPixels(18 * scale)
  }

  /**
   * Round tab-button layout. The hit area is 44*scale square and the minimum size is
   * floor(36*scale), or floor(54*scale) on large screens and tablets; at scale 1.5 that is a hit
   * area of 66 and a minimum of 54 or 81. The hover skin is a focused skin on a circle body, and
   * the selected circle is added as an overlay named "selected"; callers set the default skin
   * afterwards.
   */
  private fun applyTabStyle(button: RsButton) {
    button.hitWidth = 44 * scale
    button.hitHeight = 44 * scale
    button.alphaKey = "alpha"
    button.colorKey = "color"
    var minSize = floor(36 * scale)
    if (FeatureFlags.isLargeScreen || FeatureFlags.isTablet) {
      minSize = floor(54 * scale)
    }
    val circle = CircleObject()
    val skin = createFocusedSkin(circle)
    button.hoverSkin = skin
    val selectedSkin = createSelectedSkin()
    selectedSkin.name = "selected"
    button.setOverlay(selectedSkin)

    button.setFocusRequested(true)
    button.setMinWidth(minSize)
    button.setMinHeight(minSize)
    button.fontStyle = smallFontStyle
  }

  /**
   * Base layout shared by many button initializers, which then overwrite parts of it. The alphaKey
   * and colorKey are set to "alpha" and "color" here, so initializers that want fixed colors clear
   * them after calling this.
   */
  protected fun styleButton(b: RsButton) {
    b.paddingTop = 4 * scale
    b.paddingBottom = 4 * scale
    b.paddingLeft = 8 * scale
    b.paddingRight = 8 * scale
    b.labelGap = 6 * scale
    b.hitWidth = 44 * scale
    b.hitHeight = 44 * scale
    b.fontStyle = mediumFontStyle
    b.alphaKey = "alpha"
    b.colorKey = "color"
    b.labelGap = 0f
    // Only isLargeScreen raises the minimum here, whereas applyTabStyle also checks tablets; at
    // scale 2 the minimum is 72 or 108.
    var minSize = floor(36 * scale)
    if (FeatureFlags.isLargeScreen) {
      minSize = floor(54 * scale)
    }
    b.setMinWidth(minSize)
    b.setMinHeight(minSize)
  }

  /**
   * Circle body with the background keys when normal and the dark keys when pressed; it is the
   * default skin for round and transparent-round buttons.
   */
  private fun createDefaultSkin(): HighlightWidget {
    val shape = CircleObject()
    val skin = HighlightWidget(shape)
    skin.name = "skin"
    skin.setNormalAlphaKey("backgroundAlpha")
    skin.normalColorKey = "backgroundColor"
    skin.pressedAlphaKey = "darkBackgroundAlpha"
    skin.pressedColorKey = "darkBackgroundColor"
    return skin
  }

  /**
   * Same keys and body type as createRoundRectSkin, but the skin is also named "skin".
   */
  private fun createShadowSkin(): HighlightWidget {
    val skin = HighlightWidget(NineSliceBox(roundRectSkin))
    skin.name = "skin"
    skin.setNormalAlphaKey("backgroundAlpha")
    skin.normalColorKey = "backgroundColor"
    skin.pressedAlphaKey = "darkBackgroundAlpha"
    skin.pressedColorKey = "darkBackgroundColor"
    return skin
  }


  /**
   * At scale 2, toPixels receives 86 on a phone and 100 otherwise.
   */
  protected fun getHugeSize(): Int {
    if (FeatureFlags.isPhone) {
      return toPixels(43 * scale)
    }
    return toPixels(50 * scale)
  }

  /**
   * Tablet is checked before phone; at scale 2, toPixels receives 70 on a tablet, 58 on a phone
   * and 84 otherwise.
   */
  protected fun getLargeSize(): Int {
    if (FeatureFlags.isTablet) {
      return toPixels(35 * scale)
    } else if (FeatureFlags.isPhone) {
      return toPixels(29 * scale)
    }
    return toPixels(42 * scale)
  }

  /**
   * At scale 2, toPixels receives 24 on a phone and 36 otherwise; used for the time bar's
   * now-marker text.
   */
  protected fun getSmallTimeSize(): Int {
    if (FeatureFlags.isPhone) {
      return toPixels(12 * scale)
    }
    return toPixels(18 * scale)
  }

  /**
   * The cast fails with ClassCastException if the manager's stage is not a YoStage. The value is
   * re-read on every access.
   */
  val stage: UiAtlas
    get() {
      val stage = uiManager.stage
      return (stage as YoStage).requireRoot
    }

  /**
   * Re-read on every access: values computed in init use the density at construction time, while
   * initializers use the density at the time they run.
   */
  protected val scale: Float
    get() = uiManager.density

  /**
   * Round tab layout from applyTabStyle with a circle default skin.
   */
  protected open inner class FocusSkinInit : Initializer() {
    override fun initControl(c: RsControl) {
      val button = c as RsButton
      applyTabStyle(button)
      val skin = createDefaultSkin()
      button.defaultSkin = skin
    }
  }

  /**
   * On tablets, the first and last tile in a row use a round-rect nine-slice with three corners
   * marked custom; the first tile leaves TOP_LEFT unmarked and the last leaves TOP_RIGHT. Every
   * other tile, and every tile off tablets, gets the plain rect sprite. The colors are reversed
   * from the other skins: dark keys when normal, background keys when pressed.
   */
  protected fun createTileSkin(tile: DayTile): DisplayObject {
    var skin: HighlightWidget? = null
    if (FeatureFlags.isTablet) {
      if (tile.isFirstInRow) {
        val nine = NineSliceBox(roundRectSkin)
        nine.setCustomPiece(NineSliceBox.Companion.Anchor.TOP_RIGHT, true)
        nine.setCustomPiece(NineSliceBox.Companion.Anchor.BOTTOM_LEFT, true)
        nine.setCustomPiece(NineSliceBox.Companion.Anchor.BOTTOM_RIGHT, true)
        skin = HighlightWidget(nine)
      } else if (tile.isLastInRow) {
        val nine = NineSliceBox(roundRectSkin)
        nine.setCustomPiece(NineSliceBox.Companion.Anchor.TOP_LEFT, true)
        nine.setCustomPiece(NineSliceBox.Companion.Anchor.BOTTOM_LEFT, true)
        nine.setCustomPiece(NineSliceBox.Companion.Anchor.BOTTOM_RIGHT, true)
        skin = HighlightWidget(nine)
      }
    }
    // Fallback for middle tiles and non-tablet devices.
    if (skin == null) {
      skin = HighlightWidget(TextureSprite(this.rectRegion))
    }
    skin.name = "skin"
    skin.setNormalAlphaKey("darkBackgroundAlpha")
    skin.normalColorKey = "darkBackgroundColor"
    skin.pressedAlphaKey = "backgroundAlpha"
    skin.pressedColorKey = "backgroundColor"
    return skin
  }

  private inner class DayTileInit : Initializer() {
    override fun initControl(c: RsControl) {
      val tile = c as DayTile

      val skin = createTileSkin(tile)
      tile.defaultSkin = skin

      // The front uses the same keys in both states, so pressing does not change its look.
      val frontSkin = HighlightWidget(NineSliceBox(roundTabSkin))
      frontSkin.name = "front"
      frontSkin.setNormalAlphaKey("backgroundAlpha")
      frontSkin.normalColorKey = "backgroundColor"
      frontSkin.pressedAlphaKey = "backgroundAlpha"
      frontSkin.pressedColorKey = "backgroundColor"

      // On tablets the back layer hides its top-left piece for the first tile in a row and its
      // top-right piece for the last.
      val backNine = NineSliceBox(roundTabInvertedSkin)
      if (FeatureFlags.isTablet) {
        if (tile.isFirstInRow) {
          backNine.setPieceVisible(NineSliceBox.Companion.Anchor.TOP_LEFT, false)
        } else if (tile.isLastInRow) {
          backNine.setPieceVisible(NineSliceBox.Companion.Anchor.TOP_RIGHT, false)
        }
      }

      val backSkin = HighlightWidget(backNine)
      backSkin.name = "back"
      backSkin.setNormalAlphaKey("darkBackgroundAlpha")
      backSkin.normalColorKey = "darkBackgroundColor"
      backSkin.pressedAlphaKey = "darkBackgroundAlpha"
      backSkin.pressedColorKey = "darkBackgroundColor"

      // Front and back are stacked into one pressable named "skin" and set as the tile's display
      // object.
      val skinIcon = StackedPressable(frontSkin, backSkin)
      skinIcon.name = "skin"
      tile.setDisplayObject(skinIcon)

      // The selected skin and tint are assigned only while no ad is playing; otherwise this
      // initializer leaves them unchanged.
      if (!AdsState.adPlaying) {
        val hightlightSkin = HighlightWidget(NineSliceBox(roundTabSkin))
        hightlightSkin.name = "frontFocusedSkin"
        hightlightSkin.normalAlphaOverride = 1f
        hightlightSkin.normalColorKey = "focusColor"
        hightlightSkin.pressedAlphaOverride = 1f

        // Repeats the back-layer corner hiding for the focused variant.
        val focusedBackNine = NineSliceBox(roundTabInvertedSkin)
        if (FeatureFlags.isTablet) {
          if (tile.isFirstInRow) {
            focusedBackNine.setPieceVisible(NineSliceBox.Companion.Anchor.TOP_LEFT, false)
          } else if (tile.isLastInRow) {
            focusedBackNine.setPieceVisible(NineSliceBox.Companion.Anchor.TOP_RIGHT, false)
          }
        }

        val focusedBack = HighlightWidget(focusedBackNine)
        focusedBack.name = "backFocusedSkin"
        focusedBack.setNormalAlphaKey("darkBackgroundAlpha")
        focusedBack.normalColorKey = "darkBackgroundColor"

        val skin1 = StackedPressable(hightlightSkin, focusedBack)
        skin1.name = "skin"
        tile.selectedSkin = skin1
        tile.tintColor = 0xffffff
      }
      // The font styles are assigned whatever the ad state.
      tile.smallFontStyle = smallFontStyle
      tile.mediumFontStyle = mediumFontStyle
    }
  }

  /**
   * Registered under "ForecastPanel"; it sets a fixed tint and a 0.55 background alpha on the
   * panel.
   */
  private inner class SeparatorInit : Initializer() {
    override fun initControl(c: RsControl) {
      val panel = c as ForecastPanel
      panel.tintColor = 8224125
      panel.backgroundAlpha = 0.55f
    }
  }

  /**
   * styleButton runs first and this initializer then overrides its values. At scale 2 the hit
   * height is 120, the vertical padding 16 and the horizontal padding 32. The alpha and color keys
   * are cleared so that only the fixed overrides below apply.
   */
  private inner class RsButtonInit : Initializer() {
    override fun initControl(c: RsControl) {
      val button = c as RsButton
      styleButton(button)
      button.hitHeight = 60 * scale
      button.paddingTop = 8 * scale
      button.paddingBottom = 8 * scale
      button.paddingLeft = 16 * scale
      button.paddingRight = 16 * scale
      button.alphaKey = null
      button.colorKey = null
      val label = LabelFactory.create(mediumFontStyle)
      label.multColor = 0xffffff
      label.alpha = 1f
      button.setLabel(label)
      val skin = HighlightWidget(NineSliceBox(roundRectSkin))
      skin.name = "skin"
      // Same fixed color in both states; only the alpha drops, from 0.8 to 0.6, when pressed.
      skin.normalAlphaOverride = 0.8f
      skin.normalColorOverride = 1130351
      skin.pressedColorOverride = 1130351
      skin.pressedAlphaOverride = 0.6f
      button.defaultSkin = skin
    }
  }

  /**
   * Fixed color at full alpha when normal and 0.8 alpha when pressed; the pressed color is not
   * overridden here.
   */
  private inner class ButtonSkinInit : Initializer() {
    override fun initControl(c: RsControl) {
      val button = c as RsButton
      styleButton(button)
      button.alphaKey = null
      button.colorKey = null
      val skin = HighlightWidget(NineSliceBox(roundRectSkin))
      skin.name = "skin"
      skin.normalAlphaOverride = 1f
      skin.normalColorOverride = 414096
      skin.pressedAlphaOverride = 0.8f
      button.defaultSkin = skin
    }
  }

  /**
   * Registered under the bare "RsButton" key: base button layout with a round-rect shadow skin.
   */
  protected open inner class CrumbSkinInit : Initializer() {
    override fun initControl(c: RsControl) {
      val button = c as RsButton
      styleButton(button)
      val skin = createShadowSkin()
      button.defaultSkin = skin
    }
  }

  private inner class TooltipInit : Initializer() {
    override fun initControl(c: RsControl) {
      val tooltip = c as CopyrightBar
      tooltip.fontStyle = smallFontStyle
    }
  }

  /**
   * Registered under "LocationButton" but casts to CloudPanel. It uses background keys on a
   * round-rect body and a fresh focused skin as the selected skin.
   */
  private inner class LocationButtonInit : Initializer() {
    override fun initControl(c: RsControl) {
      val button = c as CloudPanel
      button.setAlphaKey("alpha")
      button.setColorKey("color")
      val nineSlice = NineSliceBox(roundRectSkin)
      nineSlice.name = "locationButtonBody"
      val skin = HighlightWidget(nineSlice)
      skin.name = "skin"
      skin.setNormalAlphaKey("backgroundAlpha")
      skin.normalColorKey = "backgroundColor"
      skin.pressedAlphaKey = "darkBackgroundAlpha"
      skin.pressedColorKey = "darkBackgroundColor"
      button.defaultSkin = skin
      button.selectedSkin = createFocusedSkin()
    }
  }

  private inner class LiveButtonInit : Initializer() {
    override fun initControl(c: RsControl) {
      val button = c as RsButton
      // The atlas comes from the YoStage singleton here, not from the stage getter.
      val stage = YoStage.getInstance()
      val atlas = stage.requireRoot
      val liveButtonSkinSlice = liveButtonSkin
      val buttonBody = ThreeSliceBox(liveButtonSkinSlice)
      buttonBody.name = "liveButtonBody"
      // In right-to-left locales the body is mirrored horizontally.
      if (Localizer.isRtl) {
        buttonBody.scaleX = -1f
      }
      val buttonSkin = HighlightWidget(buttonBody)
      buttonSkin.name = "skin"
      buttonSkin.setNormalAlphaKey("backgroundAlpha")
      buttonSkin.normalColorKey = "backgroundColor"
      buttonSkin.pressedAlphaKey = "darkBackgroundAlpha"
      buttonSkin.pressedColorKey = "darkBackgroundColor"
      button.alphaKey = "alpha"
      button.colorKey = "color"

      // This overwrites the "skin" name set above, so the default skin ends up named "liveButton
      // upSkin".
      buttonSkin.name = "liveButton upSkin"
      button.defaultSkin = buttonSkin
      // The hover skin gets its own body, mirrored the same way.
      val buttonBody2 = ThreeSliceBox(liveButtonSkinSlice)
      if (Localizer.isRtl) {
        buttonBody2.scaleX = -1f
      }
      buttonBody2.name = "liveButtonBody"
      val downSkin = HighlightWidget(buttonBody2)

      downSkin.name = "skin"
      downSkin.normalAlphaOverride = 1f
      downSkin.normalColorKey = "focusColor"
      downSkin.pressedAlphaOverride = 1f
      button.hoverSkin = downSkin
      button.setFocusRequested(true)

      button.labelGap = floor(6 * scale).toFloat()
      var labelStyle = mediumFontStyle
      // On a phone at scale 2: small font, zero vertical padding, end padding 24 and start padding
      // 16. Elsewhere the vertical padding is floor(20) = 20 and both sides are 40.
      if (FeatureFlags.isPhone) {
        labelStyle = smallFontStyle
        button.paddingTop = 0 * scale
        button.paddingBottom = 0 * scale
        button.setEndPadding(12 * scale)
        button.setStartPadding(8 * scale)
      } else {
        button.paddingTop = floor(10 * scale).toFloat()
        button.paddingBottom = floor(10 * scale).toFloat()
        button.setEndPadding(20 * scale)
        button.setStartPadding(20 * scale)
      }
      val label = LabelFactory.create(labelStyle)
      button.setLabel(label)
      // The minimum size is floored: at scale 1.5 it becomes 105 by 52.
      button.setMinWidth(floor(70 * scale).toFloat())
      button.setMinHeight(floor(35 * scale).toFloat())

      // Narrow, tall hit area: 60 by 150 at scale 2.
      button.hitWidth = 30 * scale
      button.hitHeight = 75 * scale
      // The rewind icon is set as the button's skin and flipped in right-to-left locales to match
      // the mirrored body.
      button.skin = TextureSprite(atlas.getRegion("live-rewind"))
      button.setFlipped(Localizer.isRtl)
      button.skinColor = 0xffffff
      button.setSkinAlign(0)
    }
  }


  /**
   * Casts to BackgroundSprite; this and the "background" variant differ only in that the variant
   * also assigns a round-rect background skin.
   */
  private inner class PhoneInspectorInit : Initializer() {
    override fun initControl(c: RsControl) {
      val inspector = c as BackgroundSprite
      inspector.smallFontStyle = smallFontStyle
      inspector.fontStyle = smallFontStyle
      inspector.temperatureFontStyle = hugeFontStyle
      inspector.largeFontStyle = largeFontStyle
      inspector.tintColor = 0xffffff
    }
  }

  private inner class PhoneInspectorBgInit : Initializer() {
    override fun initControl(c: RsControl) {
      val inspector = c as BackgroundSprite
      inspector.smallFontStyle = smallFontStyle
      inspector.fontStyle = smallFontStyle
      inspector.temperatureFontStyle = hugeFontStyle
      inspector.largeFontStyle = largeFontStyle
      inspector.tintColor = 0xffffff
      val skin = HighlightWidget(NineSliceBox(roundRectSkin))
      skin.setNormalAlphaKey("backgroundAlpha")
      skin.normalColorKey = "backgroundColor"
      skin.name = "skin"

      inspector.background = skin
    }
  }

  /**
   * Casts to MomentInspector; same fonts as its "background" variant, which also adds a round-rect
   * background.
   */
  private inner class ClassicInspectorInit : Initializer() {
    override fun initControl(c: RsControl) {
      val inspector = c as MomentInspector
      inspector.fontStyle = mediumFontStyle
      inspector.smallFontStyle = smallFontStyle
      inspector.temperatureFontStyle = hugeFontStyle
    }
  }

  private inner class ClassicInspectorBgInit : Initializer() {
    override fun initControl(c: RsControl) {
      val inspector = c as MomentInspector
      inspector.fontStyle = mediumFontStyle
      inspector.smallFontStyle = smallFontStyle
      inspector.temperatureFontStyle = hugeFontStyle
      val skin = HighlightWidget(NineSliceBox(roundRectSkin))
      skin.setNormalAlphaKey("backgroundAlpha")
      skin.normalColorKey = "backgroundColor"
      skin.name = "skin"
      inspector.background = skin
    }
  }

  /**
   * Clears the icon and adds top and right padding of 4*scale only when not on a phone.
   */
  private inner class TimeIndicatorInit : Initializer() {
    override fun initControl(c: RsControl) {
      val indicator = c as TimeIndicator
      indicator.defaultSkin = createRoundRectSkin()
      indicator.icon = null
      if (!FeatureFlags.isPhone) {
        indicator.paddingTop = 4 * scale
        indicator.paddingRight = 4 * scale
      }
    }
  }

  /**
   * The default circle skin has its normal alpha overridden to 0, so it shows only through the
   * pressed dark keys.
   */
  protected open inner class TransparentRoundInit : Initializer() {
    override fun initControl(c: RsControl) {
      val button = c as RsButton
      applyTabStyle(button)
      val skin = createDefaultSkin()
      skin.normalAlphaOverride = 0f
      button.defaultSkin = skin
    }
  }

  /**
   * The top bar gets the skin built by createDebugSkin.
   */
  private inner class TopBarInit : Initializer() {
    override fun initControl(c: RsControl) {
      (c as TopBar).skin = createDebugSkin()
    }
  }

  private inner class UnsupportedInit : Initializer() {
    override fun initControl(control: RsControl) {
      createDebugSkin()
      // Day tile separators cannot be styled; applying this initializer always fails
      throw NullPointerException()
    }
  }

  /**
   * Dark keys when normal; when pressed, a fixed full alpha and a fixed color override.
   */
  protected fun createDebugSkin(): DisplayObject {
    val png = TextureSprite(rectRegion)
    val skin = HighlightWidget(png)
    skin.name = "skin"
    skin.setNormalAlphaKey("darkBackgroundAlpha")
    skin.normalColorKey = "darkBackgroundColor"
    skin.pressedAlphaOverride = 1f
    skin.pressedColorOverride = 0xff0000
    return skin
  }

  /**
   * Sets both a normal alpha key and a normal alpha override of 0; the pressed state uses the dark
   * keys.
   */
  protected fun createTransparentSkin(): HighlightWidget {
    val skin = HighlightWidget(TextureSprite(rectRegion))
    skin.setNormalAlphaKey("darkBackgroundAlpha")
    skin.normalColorKey = "darkBackgroundColor"
    skin.normalAlphaOverride = 0f
    skin.pressedAlphaKey = "darkBackgroundAlpha"
    skin.pressedColorKey = "darkBackgroundColor"
    return skin
  }

  /**
   * Zero right padding, the debug skin, and medium font for the title.
   */
  private inner class HeaderInit : Initializer() {
    override fun initControl(control: RsControl) {
      val header = control as LandscapeHeader
      header.setRightPadding(0 * scale)
      header.setSkin(createDebugSkin())
      header.setTitleSkin(mediumFontStyle)
    }
  }

  /**
   * Both crumb images are required regions read from the singleton stage's atlas.
   */
  private inner class CrumbBarInit : Initializer() {
    override fun initControl(control: RsControl) {
      val crumbBar = control as CrumbBar
      val stage = YoStage.getInstance()
      val atlas = stage.requireRoot
      crumbBar.selectedItemSkin = atlas.getRegionOrThrow("android-crumb-selected")
      crumbBar.itemSkin = atlas.getRegionOrThrow("android-crumb")
    }
  }

  /**
   * Non-interactive label styled as a button: small font replaces styleButton's medium font, and a
   * uniform padding of 8*scale replaces its separate values.
   */
  private inner class MessageLabelInit : Initializer() {
    override fun initControl(control: RsControl) {
      val button = control as RsButton
      styleButton(button)
      button.fontStyle = smallFontStyle
      button.setPadding(8 * scale)
      button.alphaKey = null
      button.colorKey = null
      val skin = HighlightWidget(NineSliceBox(roundRectSkin))
      skin.name = "skin"
      // Fixed color with 0.8 alpha when normal and full alpha when pressed.
      skin.normalAlphaOverride = 0.8f
      skin.normalColorOverride = 4016727
      skin.pressedAlphaOverride = 1f
      button.defaultSkin = skin
      button.isInteractive = false
    }
  }

  /**
   * Registered for both landscape panel keys; it gives each panel a round-rect default skin.
   */
  protected inner class LandscapePanelInit : Initializer() {
    override fun initControl(control: RsControl) {
      val landscapePanel = control as LandscapePanel
      landscapePanel.defaultSkin = createRoundRectSkin()

    }
  }

  /**
   * Registered under "info"; casts to Tooltip and uses the dark rect skin.
   */
  private inner class LocationIndicatorInit : Initializer() {
    override fun initControl(c: RsControl) {
      val tooltip = c as Tooltip
      val skin = createDarkSkin()
      tooltip.setTooltipSkin(skin)
      tooltip.fontStyle = smallFontStyle
    }
  }

  private inner class TimeBarInit : Initializer() {
    override fun initControl(control: RsControl) {
      val timeBar = control as TimeBar

      // this@SkinFactory names the same field that the other initializers read unqualified.
      val todayShape = NineSliceBox(this@SkinFactory.roundRectSkin)
      // On tablets the today shape marks its top two corners as custom.
      if (FeatureFlags.isTablet) {
        todayShape.setCustomPiece(NineSliceBox.Companion.Anchor.TOP_LEFT, true)
        todayShape.setCustomPiece(NineSliceBox.Companion.Anchor.TOP_RIGHT, true)
      }
      val todaySkin = HighlightWidget(todayShape)
      todaySkin.name = "skin"
      todaySkin.setNormalAlphaKey("backgroundAlpha")
      todaySkin.normalColorKey = "backgroundColor"
      timeBar.todaySkin = todaySkin

      val todayBackNine = NineSliceBox(roundRectInvertedSkin)
      val todayBackSkin = HighlightWidget(todayBackNine)
      todayBackSkin.name = "back"
      todayBackSkin.setNormalAlphaKey("darkBackgroundAlpha")
      todayBackSkin.normalColorKey = "darkBackgroundColor"
      todayBackSkin.pressedAlphaKey = "darkBackgroundAlpha"
      todayBackSkin.pressedColorKey = "darkBackgroundColor"
      timeBar.todayBackSkin = todayBackSkin

      // The tomorrow shape always marks three corners custom; BOTTOM_RIGHT is custom only off
      // tablets. Its normal alpha comes from backgroundAlpha but its color from
      // darkBackgroundColor.
      val tomorrowShape = NineSliceBox(this@SkinFactory.roundRectSkin)
      tomorrowShape.setCustomPiece(NineSliceBox.Companion.Anchor.TOP_LEFT, true)
      tomorrowShape.setCustomPiece(NineSliceBox.Companion.Anchor.TOP_RIGHT, true)
      tomorrowShape.setCustomPiece(NineSliceBox.Companion.Anchor.BOTTOM_LEFT, true)
      tomorrowShape.setCustomPiece(NineSliceBox.Companion.Anchor.BOTTOM_RIGHT, !FeatureFlags.isTablet)
      val tomorrowSkin = HighlightWidget(tomorrowShape)
      tomorrowSkin.name = "skin"
      tomorrowSkin.setNormalAlphaKey("backgroundAlpha")
      tomorrowSkin.normalColorKey = "darkBackgroundColor"
      timeBar.tomorrowSkin = tomorrowSkin

      // Phone values are the defaults. At scale 2 a phone gets height 128, left padding 50 and
      // zoom 8; other devices get 180, 80 and 8.
      var height = floor(64 * scale)
      timeBar.leftPadding = floor(25 * scale)
      timeBar.zoomFactor = floor(4 * scale)
      if (!FeatureFlags.isPhone) {
        height = floor(90 * scale)
        timeBar.leftPadding = floor(40 * scale)
        timeBar.zoomFactor = floor(4 * scale)
      }
      timeBar.height = height


      // The now-marker stripe is built from the time-stripe slice; its height is 15 or 24 units
      // scaled, which is 30 or 48 at scale 2.
      val nowSkin = ThreeSliceBox(timeStripeSkin)
      nowSkin.name = "timeStripe"
      timeBar.nowMarker.setTimeStripe(nowSkin)
      var nowHeight = if (FeatureFlags.isPhone) 15f else 24f
      nowHeight *= scale
      timeBar.nowMarker.height = nowHeight

      // The four cursor parts come from the nullable regions loaded in init, and
      // invalidateChildren is called only after all four are set.
      val timeBarCursor = timeBar.timeBarCursor
      val cursorIcon = TextureSprite(cursorRegion)
      timeBarCursor.body = cursorIcon

      val tipIcon = TextureSprite(cursorShadowRegion)
      timeBarCursor.tip = tipIcon

      val dotIcon = TextureSprite(cursorDotRegion)
      timeBarCursor.dot = dotIcon

      val haloIcon = TextureSprite(cursorGlowRegion)
      timeBarCursor.halo = haloIcon

      timeBarCursor.invalidateChildren()
      val dayLabels = timeBar.dayLabels
      dayLabels.textFormat = mediumFontStyle
      // At scale 2 the day-label height is 56, or 43 on a phone.
      var labelHeight = 28 * scale
      if (FeatureFlags.isPhone) {
        labelHeight = scale * 21.5f
      }
      dayLabels.height = labelHeight

      timeBar.nowMarker.setTimeFontStyle(smallTimeFontStyle)
    }
  }

  /**
   * Casts to LandscapeActionsContainer and gives it the dark rect skin.
   */
  private inner class LandscapeActionsInit : Initializer() {
    override fun initControl(control: RsControl) {
      val actionsContainer = control as LandscapeActionsContainer
      val skin = createDarkSkin()
      actionsContainer.defaultSkin = skin
    }
  }

  /**
   * Registered under "InspectorFolder" but casts to AppDisplay; its skin is a round-rect with
   * background and dark keys.
   */
  private inner class InspectorFolderInit : Initializer() {
    override fun initControl(control: RsControl) {
      val appDisplay = control as AppDisplay
      val skin = HighlightWidget(NineSliceBox(roundRectSkin))
      skin.name = "skin"
      skin.setNormalAlphaKey("backgroundAlpha")
      skin.normalColorKey = "backgroundColor"
      skin.pressedAlphaKey = "darkBackgroundAlpha"
      skin.pressedColorKey = "darkBackgroundColor"
      appDisplay.skin = skin
    }
  }

  /**
   * The body is the "small-circle" bitmap using background keys, and the "small-close-icon" bitmap
   * becomes the button's skin; the atlas is fetched twice from the singleton.
   */
  private inner class CloseButtonInit : Initializer() {
    override fun initControl(c: RsControl) {
      val button = c as RsButton
      val atlas = YoStage.getInstance().requireRoot
      val body = atlas.getBitmapOrThrow("small-circle")
      val skin = HighlightWidget(body)
      skin.setNormalAlphaKey("backgroundAlpha")
      skin.normalColorKey = "backgroundColor"
      button.defaultSkin = skin
      button.alphaKey = "alpha"
      button.colorKey = "color"
      val icon = YoStage.getInstance().requireRoot.getBitmapOrThrow("small-close-icon")
      button.skin = icon
    }
  }

  /**
   * The circle and refresh images are both required regions read from the singleton stage's atlas.
   */
  private inner class RefreshSwitchInit : Initializer() {
    override fun initControl(c: RsControl) {
      val refreshSwitch = c as RefreshSwitch
      val atlas = YoStage.getInstance().requireRoot
      val circleIcon = TextureSprite(atlas.getRegionOrThrow("ic_circle_container_24dp"))
      refreshSwitch.circle = circleIcon
      val refreshIcon = TextureSprite(atlas.getRegionOrThrow("ic_refresh_white_24dp"))
      refreshSwitch.icon = refreshIcon
    }
  }

  /**
   * The monitor is passed to styleButton, so NanoMonitor must be an RsButton subtype; the small
   * font then replaces styleButton's medium font.
   */
  private inner class NanoMonitorFrameInit : Initializer() {
    override fun initControl(control: RsControl) {
      val monitor = control as NanoMonitor
      styleButton(monitor)
      val skin = createShadowSkin()
      monitor.defaultSkin = skin
      monitor.fontStyle = smallFontStyle
    }
  }

  /**
   * Registered under "HeaderLocationButton"; casts to SkinnedContainer and uses the transparent
   * rect skin.
   */
  private inner class NanoMonitorInit : Initializer() {
    override fun initControl(control: RsControl) {
      val skinned = control as SkinnedContainer
      val skin = createTransparentSkin()
      skinned.defaultSkin = skin
    }
  }

  /**
   * Registered under "RsSkinnedContainer" with a round-rect default skin.
   */
  private inner class SkinnedContainerInit : Initializer() {
    override fun initControl(control: RsControl) {
      val skinned = control as SkinnedContainer
      val skin = createRoundRectSkin()
      skinned.defaultSkin = skin
    }
  }

  /**
   * Transparent rect default skin with a focused round-rect skin on hover, on top of the base
   * layout from styleButton.
   */
  private inner class TransparentButtonInit : Initializer() {
    override fun initControl(control: RsControl) {
      val button = control as RsButton
      styleButton(button)
      val skin = createTransparentSkin()
      button.defaultSkin = skin
      val highlight = createFocusedSkin()
      button.hoverSkin = highlight
    }
  }

  /**
   * A uniform 4*scale padding replaces styleButton's padding, and the minimum of 53*scale is not
   * floored (79.5 at scale 1.5). The default skin is a round rect and the hover skin a focused
   * skin.
   */
  private inner class TvButtonInit : Initializer() {
    override fun initControl(control: RsControl) {
      val button = control as RsButton
      styleButton(button)
      val margin = 4 * scale
      button.paddingTop = margin
      button.paddingBottom = margin
      button.paddingLeft = margin
      button.paddingRight = margin
      button.setMinWidth(53 * scale)
      button.setMinHeight(53 * scale)
      button.fontStyle = mediumFontStyle
      button.defaultSkin = createRoundRectSkin()
      button.hoverSkin = createFocusedSkin()
      button.setFocusRequested(true)
    }
  }

  /**
   * The pointer's pivot is set to half its width so that it centers horizontally on its position,
   * and it is paired with a round-rect body in a BalloonSkin. The text color is read from the
   * manager's "highlightColor" integer.
   */
  private inner class PointedInit : Initializer() {
    override fun initControl(control: RsControl) {
      val tooltip = control as Tooltip
      val stage = YoStage.getInstance()
      val atlas = stage.requireRoot
      val pointer = atlas.getRegion("tooltip-pointer")
      val pointerSprite = TextureSprite(pointer)
      pointerSprite.pivotX = pointerSprite.width / 2f
      val body = NineSliceBox(roundRectSkin)
      val skin = BalloonSkin(pointerSprite, body)
      tooltip.setTooltipSkin(skin)
      val color = uiManager.getInt("highlightColor")
      tooltip.fontStyle = smallFontStyle
      tooltip.setTextColor(color)
    }
  }

  /**
   * Casts to WeatherStatePanel and gives it a round-rect default skin.
   */
  private inner class WeatherStateInit : Initializer() {
    override fun initControl(control: RsControl) {
      val weatherStatePanel = control as WeatherStatePanel
      val skin = createRoundRectSkin()
      weatherStatePanel.defaultSkin = skin
    }
  }
}
