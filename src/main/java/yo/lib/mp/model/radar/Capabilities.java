package yo.lib.mp.model.radar;

/** Radar capabilities with the time (ms) they were loaded at. */
public class Capabilities {
    private final CapabilitiesData capabilitiesData;
    private final long timestamp;

    public Capabilities(CapabilitiesData capabilitiesData, long timestamp) {
        this.capabilitiesData = capabilitiesData;
        this.timestamp = timestamp;
    }

    public CapabilitiesData getCapabilitiesData() {
        return capabilitiesData;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
