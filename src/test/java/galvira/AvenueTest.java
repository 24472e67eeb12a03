package galvira;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AvenueTest {
    @Test
    public void slantedAvenueGivesTheXOfEachDepthAlongItsLine() {
        Avenue avenue = new Avenue(295f, 290f, 10f, 50f, 1150f, 805f);
        assertEquals(295f, avenue.distanceAt(1150f), 1e-4f);
        assertEquals(292.8261f, avenue.distanceAt(1000f), 1e-3f);
        assertEquals(290f, avenue.distanceAt(805f), 1e-4f);
    }
}
