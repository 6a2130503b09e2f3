/*
 * Copies every extra of each broadcast it receives into a map and sends that map to the static
 * sink a. Nothing is sent while a is null or the intent carries no extras. The intent's action is
 * not checked here.
 */
package com.jalnozo.v2ray.v2ray;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

/** Hands the V2Ray service's V2RAY_CONNECTION_INFO broadcasts to the status event sink. */
public class V2rayReceiver extends BroadcastReceiver {
    public static EventChannel.EventSink a;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (a == null || extras == null) return;
        Map<String, Object> status = new HashMap<>();
        for (String key : extras.keySet()) status.put(key, extras.get(key));
        a.success(status);
    }
}
