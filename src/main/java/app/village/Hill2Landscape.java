/*
 * Builds the hill2 screen at the given pseudo-Z, which also becomes its own Z. It holds house2
 * with windows w1 and w2, house3 with windows w1 through w4, and a snow body that is created first
 * but added as the last child.
 */
package app.village;

import app.landscape4.BaseScreen;

import seasons.SnowLandscapePart;

import app.window.House;

public final class Hill2Landscape extends BaseScreen {
    public Hill2Landscape(float pseudoZ) {
        super("hill2", null);

        setPseudoZ(pseudoZ);
        setOwnZ(pseudoZ);

        SnowLandscapePart body = new SnowLandscapePart("body", pseudoZ);
        body.setAutoSnow(true);

        House house2 = new House("house2", pseudoZ);
        house2.getWindows().add("w1");
        house2.getWindows().add("w2");
        addChild(house2);

        House house3 = new House("house3", pseudoZ);
        house3.getWindows().add("w1");
        house3.getWindows().add("w2");
        house3.getWindows().add("w3");
        house3.getWindows().add("w4");
        addChild(house3);

        addChild(body);
    }
}
