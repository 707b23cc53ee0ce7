/*
 * Reports the domain enforcer and whether it is disabled, the disabled peers (each possibly only
 * until restart), and stopped or excluded database names.
 */
package com.bridarix.descriptions;

import java.util.Set;

public interface DisabledEnforcerInfo {
    String getDomainEnforcer();

    boolean isDomainEnforcerDisabled();

    Set<DisabledPeerInfo> getPeerIds();

    Set<String> getStoppedDatabaseNames();

    Set<String> getExcludedDatabaseNames();

    interface DisabledPeerInfo {
        boolean isUntilRestart();

        String getPeerId();
    }
}
