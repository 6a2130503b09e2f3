// Stand-in for Flutter's io.flutter.plugin.common.StandardMessageCodec; messages are not encoded here.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
