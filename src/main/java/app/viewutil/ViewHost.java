package app.viewutil;

import android.view.View;

import app.checks.NullChecks;

import kotlin.jvm.functions.Function1;

public abstract class ViewHost {
  public abstract boolean isReady();

  public abstract Object getPayload();

  public abstract void writeBytes(byte[] data, int off, int len);

  public abstract ViewHost withListener(String event, Function1 listener);

  public abstract View getViewAt(int index);
  public ViewHost() {}

  public ViewHost(int variant) {}

  /**
   * Both arguments must be non-null; the result is the message, then " value: ", then the value.
   */
  public static String describeValue(Object value, String message) {
     NullChecks.checkNotNullParameter(value, "value"); 
     NullChecks.checkNotNullParameter(message, "message");
     return message + " value: " + value; 
  }
}
