// Stand-in for the in-app purchase plug-in's reply to a callback it sent; billing is not rebuilt here.
package billing;

import android.util.Log;

public final class ResultCallback implements BillingCallbacks.Result {
    @Override
    public void error(BillingMessages.FlutterError error) {
        Log.w("ResultCallback", error.code + ": " + error.getMessage());
    }
}
