// Stand-in for the Flutter engine's messenger (io.flutter.plugin.common.BinaryMessenger): no codec,
// messages pass between the platform side and the Dart side as objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message from the platform side to the Dart side of a channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets the platform-side handler of a channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    interface TaskQueue {}
}
