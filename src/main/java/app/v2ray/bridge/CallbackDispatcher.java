/*
 * Routes one object through three callback interfaces. The domain field picks the branch, and
 * payload is cast to the type that branch expects. execute flushes a store for domain 0; for any
 * other domain it runs each item from a syncer's source through its processor. onMessage answers
 * message-channel requests: domain 9 replies with the cache directory path, domain 10 saves a
 * double in preferences as a prefixed string, and any other domain forwards a storage write.
 * isInstanceOfAny and handlePurchasesUpdated ignore domain and read payload as a class array or as
 * a purchase-event sink.
 */
package app.v2ray.bridge;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import billing.BillingConverters;
import billing.BillingMessages;
import billing.PurchaseEvents;
import io.flutter.plugin.common.BasicMessageChannel;
import paths.CacheDirProvider;
import paths.ErrorWrapper;
import prefs.PrefsErrors;
import prefs.PrefsWriter;
import storage.StorageErrors;
import storage.StorageWriter;
import sync.SyncItem;
import task.Tasks.Task;
import views.ViewMatchers;

import com.android.billingclient.api.a_2;

/**
 * Shared implementation of several small callbacks; {@code domain} selects the
 * behaviour where one interface method serves more than one purpose.
 */
public final class CallbackDispatcher implements Task,
        BasicMessageChannel.MessageHandler,
        ViewMatchers.Matcher {
    /** Selects the behaviour. */
    public final int domain;

    /** The backing object for the selected behaviour. */
    public final Object payload;

    /**
     * Nothing ties domain to the payload type. A mismatched pair fails with ClassCastException
     * only when the matching method first casts payload.
     */
    public CallbackDispatcher(int domain, Object payload) {
        this.domain = domain;
        this.payload = payload;
    }

    @Override
    public Object execute() {
        switch (domain) {
            case 0: {
                ((SyncStore) payload).flusher.flush();
                return null;
            }

            default: {
                ItemSyncer syncer = ((ItemSyncer) payload);
                // The list from items() is cast unchecked. Each item is processed in list order
                // with the fixed second argument 1, and an empty list does nothing.
                for (SyncItem item : (List<SyncItem>) syncer.source.items()) {
                    syncer.processor.process(item, 1);
                }

                return null;
            }
        }
    }

    @Override
    public boolean isInstanceOfAny(View view) {
        // Returns true at the first class in the array that accepts the view. An empty array
        // yields false, and so does a null view, because Class.isInstance returns false for null.
        for (int i = 0; i < ((Class<?>[]) payload).length; ++i) {
            if (((Class<?>[]) payload)[i].isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMessage(
            Object message,
            BasicMessageChannel.Reply reply) {

        switch (domain) {
            case 9: {
                CacheDirProvider receiver = ((CacheDirProvider) payload);
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    // On success the reply is a one-element list holding the path. Any Throwable
                    // replaces that list with what ErrorWrapper builds, so a reply is sent either
                    // way.
                    wrapped.add(0, receiver.context.getCacheDir().getPath());
                } catch (Throwable exception) {
                    wrapped = ErrorWrapper.wrap(exception);
                }
                reply.reply(wrapped);
                break;
            }

            case 10: {
                PrefsWriter receiver = ((PrefsWriter) payload);
                ArrayList<Object> wrapped = new ArrayList<>();

                // The message is read as a list of key, then boxed Double. A wrongly shaped
                // message throws here, outside the try, and no reply is sent.
                ArrayList<Object> args = ((ArrayList<Object>) message);
                String iKey = (String) args.get(0);
                Double iValue = (Double) args.get(1);
                try {
                    // getClass throws NullPointerException for a null receiver; the catch below
                    // turns that into an error reply.
                    receiver.getClass();
                    // The double is stored as text after a fixed prefix; for example, 2.5 is
                    // stored as the prefix followed by "2.5". The reply value is the Boolean
                    // returned by commit.
                    String encoded = Double.toString(iValue.doubleValue());
                    wrapped.add(0,
                            Boolean.valueOf(receiver.preferences.edit()
                                    .putString(iKey, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu" + encoded).commit()));
                } catch (Throwable exception) {
                    wrapped = PrefsErrors.wrap(exception);
                }
                reply.reply(wrapped);
                break;
            }

            default: {
                StorageWriter receiver = ((StorageWriter) payload);
                ArrayList<Object> wrapped = new ArrayList<>();

                ArrayList<Object> args = ((ArrayList<Object>) message);
                // Arguments come in this order: class name, value map, and a flag for writing only
                // when nothing is set yet. The write's return value becomes the single reply
                // element.
                String iClassName = (String) args.get(0);
                Map iValues = (Map) args.get(1);
                Boolean iSetOnlyIfNotAlreadySet = (Boolean) args.get(2);
                try {
                    wrapped.add(0, receiver.write(iClassName, iValues, iSetOnlyIfNotAlreadySet));
                } catch (Throwable exception) {
                    wrapped = StorageErrors.wrap(exception);
                }
                reply.reply(wrapped);
                break;
            }
        }
    }

    public void handlePurchasesUpdated(a_2 result, List purchases) {
        BillingMessages.BillingResultInfo resultInfo = BillingConverters.toResultInfo(result);
        List<BillingMessages.Purchase> purchaseList =
                BillingConverters.toPurchases(purchases);
        BillingMessages.PurchasesUpdatedEvent message =
                new BillingMessages.PurchasesUpdatedEvent();
        message.resultInfo = resultInfo;
        // A null purchase list throws IllegalStateException before anything reaches the sink.
        if (purchaseList == null) {
            throw new IllegalStateException("Nonnull field \"purchases\" is null.");
        }
        message.purchases = purchaseList;
        PurchaseEvents events = ((PurchaseEvents) payload);
        events.getClass();
        // The event object's own args list gets the message inserted at index 0, and the whole
        // list is then sent through the sink.
        ArrayList args = events.args;
        args.add(0, message);

        events.sink.send(args);
    }

}
