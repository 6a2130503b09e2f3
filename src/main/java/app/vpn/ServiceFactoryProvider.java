/*
 * A Lambda0 supplier chosen by kind. Kind 0 builds a new ConnectionStateStore for the stored
 * RenroLixService on every invoke. Any other kind casts the stored object to VpnPlugin and returns
 * its activityPlugin field.
 */
package app.vpn;

import com.renrolix.mori_vpn_plugin.vpn.RenroLixService;

import app.func.Lambda0;
import app.vpn2.VpnPlugin;

public final class ServiceFactoryProvider implements Lambda0 {

    public final int kind;
    public final Object service;

    public ServiceFactoryProvider(int kind, Object service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        Object svc = this.service;
        switch (kind) {
            default:
                return ((VpnPlugin) svc).activityPlugin;
            case 0: {
                return new ConnectionStateStore((RenroLixService) svc);
            }
        }
    }
}
