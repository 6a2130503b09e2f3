// Stand-in for the sing-box core's libbox (no registry serves it): only what the app calls.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** What a tun inbound asks for: its addresses ("ip/prefix"), MTU and whether it routes everything. */
public final class TunOptions {
    private final List<String> addresses = new ArrayList<>();
    private final int mtu;
    private final boolean autoRoute;

    TunOptions(JSONObject inbound) {
        JSONArray address = inbound.optJSONArray("address");
        for (int i = 0; address != null && i < address.length(); i++) addresses.add(address.optString(i));
        mtu = inbound.optInt("mtu", 9000);
        autoRoute = inbound.optBoolean("auto_route", false);
    }

    public StringIterator getAddresses() {
        return new StringIterator(addresses);
    }

    public int getMTU() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }
}
