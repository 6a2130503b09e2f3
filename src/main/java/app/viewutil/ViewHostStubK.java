/*
 * Concrete ViewHost with no overrides, so every default behavior applies.
 */
package app.viewutil;

public final class ViewHostStubK extends ViewHost {
  
  public ViewHostStubK() {
    super();
  }
}
