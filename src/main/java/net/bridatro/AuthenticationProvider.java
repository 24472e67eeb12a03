/*
 * Single-method source of an AuthenticationData object.
 */
package net.bridatro;

import yo.lib.mp.model.radar.AuthenticationData;

public interface AuthenticationProvider {
    AuthenticationData getAuthenticationData();
}
