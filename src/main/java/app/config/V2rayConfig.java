/*
 * Plain mutable record for one parsed proxy profile. V2rayConfigParser.parseConfig fills it field
 * by field and stores the final patched JSON in configJson. All fields are public and nothing
 * checks them.
 */
package app.config;

import java.io.Serializable;
import java.util.ArrayList;

public final class V2rayConfig implements Serializable {
    // Basic client/server info
    public String address = "";
    public String port = "";

    // Local listen ports
    public int socksPort = 10808;
    public int httpPort = 10809;

    /**
     * These list fields stay null unless parseConfig assigns the caller's lists, which are shared
     * rather than copied.
     */
    public ArrayList<String> directDomains = null;
    public ArrayList<String> proxyDomains = null;
    public ArrayList<String> directIps = null;
    public ArrayList<String> proxyIps = null;
    public ArrayList<String> blockedDomains = null;
    public ArrayList<String> dnsServers = null;

    // Core behavior flags
    public boolean autoRun = true;
    public boolean enableUdp = true;

    public boolean dnsEnabled = false;
    public String remoteDns = null;
    public ArrayList<String> fallbackDnsServers = null;

    // FakeDNS (fakeip) config
    public boolean fakeIpEnabled = false;
    public String fakeIpPool = null;
    public String fakeIpPoolV6 = null;

    // Generated config and policy state
    public String configJson = null;
    public boolean policyApplied = false;

    // Metadata
    public String remark = "";
    public String kind;
    public String label;
    /**
     * Holds the ordinal of ConfigUrlHolder.mode at the time of parsing.
     */
    public int mode;
}
