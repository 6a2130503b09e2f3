// Stand-in for the Flutter engine's DartExecutor and its messenger. The platform side uses the
// BinaryMessenger members; the Dart side (played by the example and the tests) uses the rest.
// A message sent to the Dart side of a channel with no Dart handler yet waits in that channel's
// buffer until one is set, as the engine's channel buffers do.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();
    private final Map<String, List<Object[]>> buffers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) platformHandlers.remove(channel); else platformHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler;
        synchronized (this) {
            handler = dartHandlers.get(channel);
            if (handler == null) {
                buffers.computeIfAbsent(channel, k -> new ArrayList<>()).add(new Object[] {message, callback});
                return;
            }
        }
        handler.onMessage(message, reply -> { if (callback != null) callback.reply(reply); });
    }

    /** Dart side: hands a message to the platform handler of a channel; with none, the reply is null. */
    public void handleMessageFromDart(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler;
        synchronized (this) {
            handler = platformHandlers.get(channel);
        }
        if (handler == null) reply.reply(null); else handler.onMessage(message, reply);
    }

    /** Dart side: receives what the platform sends on a channel, buffered messages first. */
    public void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        List<Object[]> buffered;
        synchronized (this) {
            dartHandlers.put(channel, handler);
            buffered = buffers.remove(channel);
        }
        if (buffered != null) {
            for (Object[] message : buffered) send(channel, message[0], (BinaryReply) message[1]);
        }
    }

    /** Dart side: calls a method over a method channel. */
    public void invokeMethodFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        handleMessageFromDart(channel, new MethodCall(method, arguments), reply -> MethodChannel.deliver(reply, result));
    }

    /** Dart side: answers the platform's invokeMethod calls on a channel. */
    public void setDartMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        setDartMessageHandler(channel,
                (message, reply) -> handler.onMethodCall((MethodCall) message, MethodChannel.resultOf(reply)));
    }

    /** Dart side: listens to an event channel; the reply to the listen call goes to result. */
    public void listenFromDart(String channel, Object arguments, EventChannel.EventSink events, MethodChannel.Result result) {
        setDartMessageHandler(channel, (message, reply) -> {
            if (message == null) {
                events.endOfStream();
                return;
            }
            List<?> envelope = (List<?>) message;
            if (envelope.size() == 1) {
                events.success(envelope.get(0));
            } else {
                events.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
            }
        });
        invokeMethodFromDart(channel, "listen", arguments, result);
    }
}
