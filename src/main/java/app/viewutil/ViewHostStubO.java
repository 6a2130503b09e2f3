/*
 * Concrete ViewHost with no overrides, so every default behavior applies.
 */
package app.viewutil;

public final class ViewHostStubO extends ViewHost {
  
  public ViewHostStubO() {
    super();
  }
}
