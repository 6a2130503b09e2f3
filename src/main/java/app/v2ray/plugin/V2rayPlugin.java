/*
 * Flutter plugin that connects a method channel and a status event channel to a broadcast receiver
 * for V2RAY_CONNECTION_INFO. Method calls are handled by FlutterV2rayHandler. When Dart starts
 * listening on the status channel, the sink is stored and the receiver is registered once: on the
 * activity if one is attached, otherwise on the application context. receiverRegistered and
 * activityContext record that registration so cancel and both detach paths unregister from the
 * same context. Attaching or reattaching an activity registers again while a listener is still
 * waiting.
 */
package app.v2ray.plugin;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import app.compat.NotificationChannels;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import app.v2ray.bridge.FlutterV2rayHandler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;

import com.jalnozo.v2ray.v2ray.V2rayReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

/**
 * Plugin state binding the method channel and the status event channel
 * to the connection info receiver.
 */
public class V2rayPlugin implements
        FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener {

    /**
     * Shut down in onDetachedFromEngine, after which any further submissions are rejected.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * True while receiver is registered on activityContext. It prevents a second registration and
     * an unregister of something not registered.
     */
    public boolean receiverRegistered = false;
    public Activity activityBinding;
    public Context applicationContext;
    public MethodChannel methodChannel;
    public EventChannel statusChannel;
    public V2rayReceiver receiver;
    public EventChannel.EventSink statusStreamHandler;
    public Context activityContext;
    /**
     * Answered and cleared in onActivityResult when the permission request code comes back.
     */
    public MethodChannel.Result pendingResult;
    @Override
    @SuppressLint("DiscouragedApi")
    public final void onAttachedToEngine(@NonNull final FlutterPluginBinding binding) {
        // These channel names must match the ones used on the Dart side.
        methodChannel = new MethodChannel(binding.binaryMessenger, "v2ray_myanmar");
        statusChannel = new EventChannel(binding.binaryMessenger, "v2ray_myanmar/status");
        applicationContext = binding.applicationContext;
        statusChannel.setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public final void onListen(final Object arguments, final EventChannel.EventSink events) {
                        // The sink is kept so that a later activity attach can register the
                        // receiver for this listener.
                        statusStreamHandler = events;
                        V2rayReceiver.a = events;

                        if (receiver == null) {
                            receiver = new V2rayReceiver();
                        }

                        // Register the status receiver only once
                        if (!receiverRegistered) {
                            final IntentFilter filter =
                                    new IntentFilter("V2RAY_CONNECTION_INFO");

                            // Prefers the attached activity and falls back to the application
                            // context when none is attached yet.
                            Context targetContext =
                                    (activityBinding != null) ? activityBinding : applicationContext;

                            // Remembered so unregistering uses the same context as registering.
                            activityContext = targetContext;
                            // From API 33 registration goes through
                            // NotificationChannels.registerReceiver; older versions call
                            // Context.registerReceiver directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                NotificationChannels.registerReceiver(
                                        targetContext,
                                        receiver,
                                        filter
                                );
                            } else {
                                targetContext.registerReceiver(receiver, filter);
                            }

                            receiverRegistered = true;
                        }
                    }

                    @Override
                    public final void onCancel(final Object arguments) {
                        // Ends the Dart stream before the sink is dropped.
                        if (statusStreamHandler != null) {
                            statusStreamHandler.endOfStream();
                        }
                        statusStreamHandler = null;

                        // Unregister failures are ignored and the state is reset anyway. The
                        // receiver is discarded, so the next onListen creates and registers a new
                        // one.
                        if (receiver != null && receiverRegistered) {
                          try {
                            if (activityContext != null) {
                              activityContext.unregisterReceiver(receiver);
                            }
                          } catch (Exception ignored) {}
                          receiver = null;
                          activityContext = null;
                          receiverRegistered = false;
                        }
                    }
                }
        );
      methodChannel.setMethodCallHandler(new FlutterV2rayHandler(this, binding));
    }

    @Override
    public final void onDetachedFromEngine(@NonNull final FlutterPluginBinding binding) {

        // Same teardown as onCancel, except the event sink is not ended or cleared.
        if (receiver != null && receiverRegistered) {
            try {
                if (activityContext != null) {
                    activityContext.unregisterReceiver(receiver);
                }
            } catch (Exception ignored) {}

            receiver = null;
            activityContext = null;
            receiverRegistered = false;
        }

        // Clearing both handlers stops further calls and listens from reaching this plugin.
        methodChannel.setMethodCallHandler(null);
        statusChannel.setStreamHandler(null);

        executor.shutdown();
    }

    @Override
    public final void onAttachedToActivity(@NotNull final ActivityPluginBinding binding) {
        ActivityPluginBinding bindingImpl = binding;
        activityBinding = bindingImpl.activity;
        bindingImpl.addActivityResultListener(this);

        // Registers only when a listener is waiting and nothing is registered. An example is after
        // onDetachedFromActivity has unregistered from the previous activity.
        if (statusStreamHandler != null && !receiverRegistered) {
          V2rayReceiver.a = statusStreamHandler;
          if (receiver == null) receiver = new V2rayReceiver();
          IntentFilter filter = new IntentFilter("V2RAY_CONNECTION_INFO");
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationChannels.registerReceiver(activityBinding, receiver, filter);
          } else {
            activityBinding.registerReceiver(receiver, filter);
          }
          activityContext = activityBinding;
          receiverRegistered = true;
        }
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
      // A config change uses the normal teardown. onReattachedToActivityForConfigChanges then
      // registers on the new activity.
      onDetachedFromActivity();
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(@NotNull final ActivityPluginBinding binding) {
        // The same registration rules as onAttachedToActivity apply to the new activity.
        ActivityPluginBinding bindingImpl = binding;
        activityBinding = bindingImpl.activity;
        bindingImpl.addActivityResultListener(this);

        // register the receiver if a status listener is waiting
        if (statusStreamHandler != null && !receiverRegistered) {
          V2rayReceiver.a = statusStreamHandler;
          if (receiver == null) receiver = new V2rayReceiver();
          IntentFilter filter = new IntentFilter("V2RAY_CONNECTION_INFO");
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationChannels.registerReceiver(activityBinding, receiver, filter);
          } else {
            activityBinding.registerReceiver(receiver, filter);
          }
          activityContext = activityBinding;
          receiverRegistered = true;
        }
    }

    @Override
    public final void onDetachedFromActivity() {
      // A receiver registered on the activity leaves with it; a listener still waiting registers
      // again on the next activity. One on the application context stays.
      if (receiver != null && receiverRegistered && activityContext == activityBinding) {
        try {
          activityContext.unregisterReceiver(receiver);
        } catch (Exception ignored) {}
        activityContext = null;
        receiverRegistered = false;
      }
    }

    @Override
    public final boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      // Only REQUEST_PERMISSION (24) is answered: RESULT_OK gives true, any other code gives
      // false. pendingResult is then cleared so it is answered once. The method returns true for
      // every request code.
      if (requestCode == REQUEST_PERMISSION) {
        if (resultCode == Activity.RESULT_OK) {
          pendingResult.success(true);
        } else {
          pendingResult.success(false);
        }
        pendingResult = null;
      }
      return true;
    }

    private static final int REQUEST_PERMISSION = 24;
}
