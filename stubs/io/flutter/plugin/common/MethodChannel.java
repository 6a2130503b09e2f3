// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel. A reply is a list of one (success),
// a list of three (code, message, details: error), or null (not implemented).
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            Result result = resultOf(reply);
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                // Flutter's MethodChannel sends the exception's stack trace as the error details;
                // this stub sends null details.
                result.error("error", e.getMessage(), null);
            }
        });
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments),
                callback == null ? null : reply -> deliver(reply, callback));
    }

    /** Wraps a messenger reply as a Result. */
    public static Result resultOf(BinaryMessenger.BinaryReply reply) {
        return new Result() {
            @Override public void success(Object value) { send(Collections.singletonList(value)); }
            @Override public void error(String code, String message, Object details) {
                send(Arrays.asList(code, message, details));
            }
            @Override public void notImplemented() { send(null); }
            private void send(Object envelope) { if (reply != null) reply.reply(envelope); }
        };
    }

    /** Hands a messenger reply to a Result. */
    public static void deliver(Object reply, Result result) {
        if (reply == null) {
            result.notImplemented();
            return;
        }
        List<?> envelope = (List<?>) reply;
        if (envelope.size() == 1) {
            result.success(envelope.get(0));
        } else {
            result.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
