package galvira;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AvenueTest {
    private final Avenue avenue = new Avenue(295f, 290f, 10f, 50f, 1150f, 805f);

    @Test
    public void slantedAvenueGivesTheXOfEachDepthAlongItsLine() {
        assertEquals(295f, avenue.distanceAt(1150f), 1e-4f);
        assertEquals(292.8261f, avenue.distanceAt(1000f), 1e-3f);
        assertEquals(290f, avenue.distanceAt(805f), 1e-4f);
    }

    @Test
    public void menWalkingEachWayKeepToTheirHalfOfTheAvenue() {
        // at its end the avenue is 50 wide: lanes a quarter width either side of its line
        assertEquals(277.5f, avenue.xAt(805f, 3), 1e-4f);
        assertEquals(302.5f, avenue.xAt(805f, 4), 1e-4f);
        assertEquals(290f, avenue.xAt(805f, 0), 1e-4f);
    }
}
