// Stand-in for the in-app purchase plug-in's message types (its Flutter message glue); billing is
// not rebuilt here.
package billing;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.List;

public final class BillingMessages {
    public static final class FlutterError extends RuntimeException {
        public final String code;
        public final Object details;

        public FlutterError(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    /** The error for a channel that did not answer. */
    public static FlutterError errorOf(String channelName) {
        return new FlutterError("channel-error", "Unable to establish connection on channel: " + channelName + ".", "");
    }

    public enum ProductType { INAPP, SUBS }

    public static final class ProductRequest {
        public String id;
        public String offerToken;
        public ProductType type;
    }

    public static final class PurchaseRequest {
        public String originalExternalTransactionId;
        public String externalTransactionToken;
        public List products;
    }

    public static final class BillingResultInfo {
        public long responseCode;
        public String debugMessage;
    }

    public static final class Purchase {
        public String json;
    }

    public static final class PurchasesUpdatedEvent {
        public BillingResultInfo resultInfo;
        public List<Purchase> purchases;
    }

    public static final class CallbackApi {
        public final BinaryMessenger binaryMessenger;

        public CallbackApi(BinaryMessenger binaryMessenger) {
            this.binaryMessenger = binaryMessenger;
        }
    }

    public static class BillingMessageCodec extends StandardMessageCodec {
        public static final BillingMessageCodec INSTANCE = new BillingMessageCodec();
    }
}
