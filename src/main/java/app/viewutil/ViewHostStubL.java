/*
 * Concrete ViewHost with no overrides, so every default behavior applies.
 */
package app.viewutil;

public final class ViewHostStubL extends ViewHost {
  
  public ViewHostStubL() {
    super();
  }
}
