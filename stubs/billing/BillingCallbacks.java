// Stand-in for the in-app purchase plug-in's callback result; billing is not rebuilt here.
package billing;

public final class BillingCallbacks {
    public interface Result {
        void error(BillingMessages.FlutterError error);
    }
}
