// Stand-in for Flutter's io.flutter.plugin.common.BasicMessageChannel: messages pass as objects.
package io.flutter.plugin.common;

@SuppressWarnings("unchecked")
public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Ignores codec and taskQueue, which Flutter's channel uses for encoding and handler threads.
     */
    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec,
            BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message, Reply<T> callback) {
        messenger.send(name, message, callback == null ? null : reply -> callback.reply((T) reply));
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
