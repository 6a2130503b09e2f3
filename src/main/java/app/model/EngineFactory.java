/*
 * A Supplier that builds a PlatformEngine from an Android context, with a static test for dial
 * characters alongside.
 */
package app.model;

import android.content.Context;

import app.vpn.config.ProxyConfigBuilder;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import engine.PlatformEngine;
import app.proxy.ProxyConfigHelper;
import holder.ContextHolder;
import io.flutter.plugin.common.BinaryMessenger;
import supplier.Supplier;

public final class EngineFactory implements Supplier {
    public final Object value;

    public EngineFactory(BinaryMessenger binaryMessenger) {
        this.value = new BasicMessageChannel<Object>(
                binaryMessenger,
                "flutter/system",
                StandardMessageCodec.INSTANCE,
                null);
    }

    public EngineFactory(Object obj) {
        this.value = obj;
    }

    /**
     * Returns true for codes 48 to 57 ('0' to '9'), 35 ('#') and 42 ('*'), so 53 gives true and 65
     * gives false.
     */
    public static boolean isDialCharacter(int code) {
        return (48 <= code && code <= 57) || code == 35 || code == 42;
    }

    @Override
    public Object get() {
        // get needs value to be a ContextHolder. The BinaryMessenger constructor stores a
        // BasicMessageChannel on "flutter/system" instead, and this cast does not accept that.
        return new PlatformEngine((Context) ((ContextHolder) this.value).context, new ProxyConfigHelper(), new ProxyConfigBuilder());
    }
}
