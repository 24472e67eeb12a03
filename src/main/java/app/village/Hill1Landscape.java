/*
 * Builds the hill1 screen at the given pseudo-Z, which also becomes its own Z. It holds two houses
 * with windows w1 and w2, plus a snow body that is created first but added as the last child.
 */
package app.village;

import app.landscape4.BaseScreen;

import seasons.SnowLandscapePart;

import app.window.House;

public final class Hill1Landscape extends BaseScreen {
    public Hill1Landscape(float pseudoZ) {
        super("hill1", null);

        setPseudoZ(pseudoZ);
        setOwnZ(pseudoZ);

        SnowLandscapePart body = new SnowLandscapePart("body", pseudoZ);
        body.setAutoSnow(true);

        House house1 = new House("house1", pseudoZ);
        house1.getWindows().add("w1");
        house1.getWindows().add("w2");
        addChild(house1);

        House house2 = new House("house2", pseudoZ);
        house2.getWindows().add("w1");
        house2.getWindows().add("w2");
        addChild(house2);

        addChild(body);
    }
}
