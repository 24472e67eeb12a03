package yo.lib.mp.model.radar;

/** What a capabilities load brings: the access token and the capabilities, each null if absent. */
public class CapabilitiesLoadResult {
    private final AuthenticationData authenticationData;
    private final Capabilities capabilities;

    public CapabilitiesLoadResult(AuthenticationData authenticationData, Capabilities capabilities) {
        this.authenticationData = authenticationData;
        this.capabilities = capabilities;
    }

    public AuthenticationData getAuthenticationData() {
        return authenticationData;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }
}
