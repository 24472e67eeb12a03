/*
 * Builds the city screen from the city_mc asset by adding tower lights, district scenes and light
 * parts in constructor order, then adds a balloon part when onInit runs.
 */
package city.scene;

import app.landscape4.BaseScreen;

import balloons.BalloonsPart;

public final class CityScene extends BaseScreen {
    public CityScene() {
        super("city_mc", null);
        this.addChild(new TowerLightsLandscape("tvTower_mc"));
        this.addChild(new TowerLightsLandscape("radioTower_mc"));
        this.addChild(new KupchinoScene());
        this.addChild(new CarLightsRampLandscape());
        this.addChild(new DowntownScene());
        this.addChild(new OzerkiLightsLandscape());
    }

    @Override
    protected void onInit() {
        BalloonsPart balloonAnimation = new BalloonsPart("balloons_mc", "kupchino_mc");
        // The offset is given in unscaled units; setOffsetX multiplies it by the scene scale.
        balloonAnimation.setOffsetX(796);
        this.addChild(balloonAnimation);
    }
}
