/*
 * Concrete ViewHost with no overrides, so every default behavior applies.
 */
package app.viewutil;

public final class ViewHostStubN extends ViewHost {
  
  public ViewHostStubN() {
    super();
  }
}
