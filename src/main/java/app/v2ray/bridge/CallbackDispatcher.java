package app.v2ray.bridge;

import android.view.View;

import io.sentry.IScope;
import io.sentry.ScopeCallback;
import io.sentry.android.core.cache.AndroidEnvelopeCache;
import io.sentry.android.core.internal.gestures.SentryGestureListener;
import io.sentry.android.core.internal.util.AndroidRuntimeManager;
import io.sentry.hints.DiskFlushNotification;
import io.sentry.transport.RateLimiter;
import io.sentry.util.HintUtils;
import io.sentry.util.runtime.IRuntimeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import billing.BillingConverters;
import billing.BillingMessages;
import billing.PurchaseEvents;
import channel.MessageChannel;
import channel.MessageReply;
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
public final class CallbackDispatcher implements Task, IRuntimeManager.IRuntimeManagerCallback, ScopeCallback,
        HintUtils.SentryConsumer,
        MessageChannel.MessageHandler,
        ViewMatchers.Matcher {
    /** Selects the behaviour. */
    public final int domain;

    /** The backing object for the selected behaviour. */
    public final Object payload;

    public CallbackDispatcher(int domain, Object payload) {
        this.domain = domain;
        this.payload = payload;
    }

    /**
     * Domain 0 flushes the SyncStore. Every other domain treats payload as an ItemSyncer.
     */
    @Override
    public Object execute() {
        switch (domain) {
            case 0: {
                ((SyncStore) payload).flusher.flush();
                return null;
            }

            default: {
                ItemSyncer syncer = ((ItemSyncer) payload);
                for (SyncItem item : (List<SyncItem>) syncer.source.items()) {
                    // Each item is passed to the processor with 1, one at a time, in source order.
                    syncer.processor.process(item, 1);
                }

                return null;
            }
        }
    }

    @Override
    public Object run() {
        // Domain 3 expects a File payload. Every other domain expects a Runnable.
        switch (domain) {
            case 3: {
                return AndroidEnvelopeCache.o(((File) payload));
            }
            default: {
                return AndroidRuntimeManager.a(((Runnable) payload));
            }
        }
    }

    @Override
    public void run(IScope scope) {
        SentryGestureListener.c(
                ((SentryGestureListener) payload),
                scope);
    }

    @Override
    public void accept(Object input) {
        RateLimiter.c(
                ((RateLimiter) payload),
                ((DiskFlushNotification) input));
    }

    /**
     * Payload must be a Class array. An empty array never matches.
     */
    @Override
    public boolean isInstanceOfAny(View view) {
        for (int i = 0; i < ((Class<?>[]) payload).length; ++i) {
            if (((Class<?>[]) payload)[i].isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleMessage(
            Object message,
            MessageReply reply) {

        // Messages are positional lists. A missing or wrongly typed element throws outside the try
        // and sends no reply.
        switch (domain) {
            case 9: {
                CacheDirProvider receiver = ((CacheDirProvider) payload);
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    // The reply is a one-element list holding the path, or the wrapped error.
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

                ArrayList<Object> args = ((ArrayList<Object>) message);
                String iKey = (String) args.get(0);
                Double iValue = (Double) args.get(1);
                try {
                    receiver.getClass();
                    // The stored string is the fixed prefix followed by Double.toString. For 2.5
                    // that is the prefix then "2.5".
                    String encoded = Double.toString(iValue.doubleValue());
                    // commit() writes synchronously, and its boolean result is the reply.
                    wrapped.add(0,
                            Boolean.valueOf(receiver.preferences.edit()
                                    .putString(iKey, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu" + encoded).commit()));
                } catch (Throwable exception) {
                    wrapped = PrefsErrors.wrap(exception);
                }
                reply.reply(wrapped);
                break;
            }

            // All domains other than 9 and 10 are handled as storage writes.
            default: {
                StorageWriter receiver = ((StorageWriter) payload);
                ArrayList<Object> wrapped = new ArrayList<>();

                ArrayList<Object> args = ((ArrayList<Object>) message);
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

    /**
     * The purchase list is checked for null before the message reaches the event sink.
     */
    public void handlePurchasesUpdated(a_2 result, List purchases) {
        BillingMessages.BillingResultInfo resultInfo = BillingConverters.toResultInfo(result);
        List<BillingMessages.Purchase> purchaseList =
                BillingConverters.toPurchases(purchases);
        BillingMessages.PurchasesUpdatedEvent message =
                new BillingMessages.PurchasesUpdatedEvent();
        message.resultInfo = resultInfo;
        if (purchaseList == null) {
            throw new IllegalStateException("Nonnull field \"purchases\" is null.");
        }
        message.purchases = purchaseList;
        PurchaseEvents events = ((PurchaseEvents) payload);
        events.getClass();
        ArrayList args = events.args;
        // The message goes at index 0 of the events' shared argument list before sending.
        args.add(0, message);

        events.sink.send(args);
    }

}
