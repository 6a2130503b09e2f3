// Stand-in for Flutter's io.flutter.plugin.common.EventChannel: the Dart side sends "listen" and
// "cancel" calls; events go back as success or error envelopes, the end of the stream as null.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            MethodChannel.Result result = MethodChannel.resultOf(reply);
            if ("listen".equals(call.method)) {
                // Unlike Flutter's EventChannel, this stub tracks no active sink: a second listen
                // doesn't cancel the first, a cancel with no stream still succeeds, and events
                // still go out after cancel or end of stream.
                handler.onListen(call.arguments, new EventSink() {
                    @Override public void success(Object event) {
                        messenger.send(name, Collections.singletonList(event), null);
                    }
                    @Override public void error(String code, String message, Object details) {
                        messenger.send(name, Arrays.asList(code, message, details), null);
                    }
                    @Override public void endOfStream() { messenger.send(name, null, null); }
                });
                result.success(null);
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
