/*
 * Base class whose instance methods are inert defaults: false, null, ignored writes and returning
 * itself. A static helper null-checks both arguments and joins them into a message.
 */
package app.viewutil;

import android.view.View;

import app.checks.NullChecks;

import kotlin.jvm.functions.Function1;

public abstract class ViewHost {
  public boolean isReady() { return false; }

  public Object getPayload() { return null; }

  public void writeBytes(byte[] data, int off, int len) {}

  public ViewHost withListener(String event, Function1 listener) { return this; }

  public View getViewAt(int index) { return null; }
  public ViewHost() {}

  public ViewHost(int variant) {}

  /**
   * Example: describeValue(5, "bad") returns "bad value: 5".
   */
  public static String describeValue(Object value, String message) {
     NullChecks.checkNotNullParameter(value, "value"); 
     NullChecks.checkNotNullParameter(message, "message");
     return message + " value: " + value; 
  }
}
