/*
 * Concrete ViewHost with no overrides, so every default behavior applies.
 */
package app.viewutil;

public final class ViewHostStubJ extends ViewHost {
  
  public ViewHostStubJ() {
    super();
  }
}
