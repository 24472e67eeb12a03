package city.scene;

import app.landscape4.BaseScreen;

import common.BalloonsPart;

public final class CityScene extends BaseScreen {
    public CityScene() {
        // Parts are added in drawing order, towers first and roofs last.
        super("city_mc", null, 2, null);
        this.addPart(new TowerPart("tvTower_mc"));
        this.addPart(new TowerPart("radioTower_mc"));
        this.addPart(new CityLightsPart());
        this.addPart(new CityStreetPart());
        this.addPart(new CityHousesPart());
        this.addPart(new CityRoofsPart());
    }

    @Override
    protected void buildExtras() {
        BalloonsPart balloonAnimation = new BalloonsPart("balloons_mc", "kupchino_mc");
        // The offset is given in unscaled units and multiplied by the scene scale.
        balloonAnimation.setPositionX(796 * this.getScale());
        this.addPart(balloonAnimation);
    }
}
