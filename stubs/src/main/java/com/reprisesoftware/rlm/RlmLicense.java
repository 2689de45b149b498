/*
 * STAND-IN: a small replacement for the licence library's licence, which cannot be had here.
 * It stands for a licence server that always refuses: the constructor throws, so no licence is
 * ever granted and the members below are never reached. See README ("Stand-ins").
 */
package com.reprisesoftware.rlm;

/**
 * A licence checked out for a product and version.
 */
public class RlmLicense {

    /**
     * Asks for {@code count} licences of {@code product} version {@code version}; always refused.
     */
    public RlmLicense(RlmHandle handle, String product, String version, int count) throws RlmException {
        // The licence library grants a licence when a server or licence file allows it; this stub
        // refuses every product and version, whatever the handle was given.
        throw new RlmException("No licence server: " + product + " " + version + " is not licensed on this machine");
    }

    public int daysToExpiration() {
        throw new IllegalStateException("no licence");
    }

    public boolean isRoaming() {
        throw new IllegalStateException("no licence");
    }

    public int getMaxRoam() {
        throw new IllegalStateException("no licence");
    }

    public int getMaxRoamCount() {
        throw new IllegalStateException("no licence");
    }

    public String getIssuer() {
        throw new IllegalStateException("no licence");
    }

    public String getExpiration() {
        throw new IllegalStateException("no licence");
    }

    public int getMaxShare() {
        throw new IllegalStateException("no licence");
    }

    public String getServer() {
        throw new IllegalStateException("no licence");
    }

    public int getAttrHealth() throws RlmException {
        throw new RlmException("no licence");
    }

    public String getCustomer() {
        throw new IllegalStateException("no licence");
    }

    public int getType() {
        throw new IllegalStateException("no licence");
    }

    public void checkin() {
        throw new IllegalStateException("no licence");
    }
}
