package app.v2ray.bridge;

import java.util.List;

import billing.BillingMessages;
import billing.ResultCallback;
import io.flutter.plugin.common.BasicMessageChannel;
import task.Tasks.Task;

/**
 * Shared implementation of several small callbacks; what the two fields hold
 * depends on which interface method is used.
 */
public final class ItemSyncCallback implements Task, BasicMessageChannel.Reply {
    /**
     * SyncStore for execute, ResultCallback for reply.
     */
    public final Object receiver;

    /**
     * Items to remove, or the channel name used in error replies.
     */
    public final Object value;

    public ItemSyncCallback(Object receiver, Object value) {
        this.receiver = receiver;
        this.value = value;
    }

    @Override
    public Object execute() {
        ((SyncStore) receiver).dao.removeAll((Iterable) value);
        return null;
    }

    /**
     * Same reply handling as FlutterV2rayHandler.reply. Lists of one or no elements report
     * nothing, and other replies report an error naming the channel in value.
     */
    @Override
    public void reply(Object reply) {
        ResultCallback result = (ResultCallback) receiver;
        if (reply instanceof List) {
            List<Object> list = (List<Object>) reply;
            if (list.size() > 1) {
                result.error(
                        new BillingMessages.FlutterError(
                                (String) list.get(0),
                                (String) list.get(1),
                                list.get(2)));
            }
            return;
        }
        result.error(BillingMessages.errorOf((String) value));
    }

}
