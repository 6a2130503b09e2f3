// Stand-in for Flutter's io.flutter.plugin.common.MessageCodec; messages are not encoded here.
package io.flutter.plugin.common;

public interface MessageCodec<T> {}
