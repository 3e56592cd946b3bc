/*
 * Stand-in for the legacy JSSE provider class com.sun.net.ssl.internal.ssl.Provider, which
 * CupHppPlusClient loads by name and which Java 17 no longer has. It bears the JDK's JSSE
 * provider name, so Security.addProvider leaves the JDK's own SunJSSE in place to do the TLS work.
 */
package com.sun.net.ssl.internal.ssl;

/**
 * Registers no services, unlike the legacy JDK class, which supplied JSSE's own.
 */
public final class Provider extends java.security.Provider {
    public Provider() {
        super("SunJSSE", 1.0, "stand-in for the legacy JSSE provider; the JDK's SunJSSE does the TLS work");
    }
}
