/*
 * Concrete ViewHost with no overrides, so every default behavior applies.
 */
package app.viewutil;

public final class ViewHostStubM extends ViewHost {
  
  public ViewHostStubM() {
    super();
  }
}
