package engine;

import android.content.Context;

import app.proxy.ProxyConfigHelper;
import app.vpn.config.ProxyConfigBuilder;

/**
 * The platform side of the engine: the application context and the two sing-box config builders.
 */
public final class PlatformEngine {
    public final Context context;
    public final ProxyConfigHelper configHelper;
    public final ProxyConfigBuilder configBuilder;

    public PlatformEngine(Context context, ProxyConfigHelper configHelper, ProxyConfigBuilder configBuilder) {
        this.context = context;
        this.configHelper = configHelper;
        this.configBuilder = configBuilder;
    }
}
