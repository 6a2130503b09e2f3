/*
 * Concrete ViewHost with no overrides, so every default behavior applies.
 */
package app.viewutil;

public final class ViewHostStubI extends ViewHost {
  
  public ViewHostStubI() {
    super();
  }
}
