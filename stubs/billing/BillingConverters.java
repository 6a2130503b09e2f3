// Stand-in for the in-app purchase plug-in's converters; billing is not rebuilt here.
package billing;

import com.android.billingclient.api.a_2;

import java.util.ArrayList;
import java.util.List;

public final class BillingConverters {
    public static BillingMessages.ProductType toProductType(String type) {
        return "subs".equals(type) ? BillingMessages.ProductType.SUBS : BillingMessages.ProductType.INAPP;
    }

    public static BillingMessages.BillingResultInfo toResultInfo(a_2 result) {
        BillingMessages.BillingResultInfo info = new BillingMessages.BillingResultInfo();
        info.responseCode = result.responseCode;
        info.debugMessage = result.debugMessage;
        return info;
    }

    public static List<BillingMessages.Purchase> toPurchases(List purchases) {
        if (purchases == null) return null;
        List<BillingMessages.Purchase> converted = new ArrayList<>();
        for (Object purchase : purchases) {
            BillingMessages.Purchase message = new BillingMessages.Purchase();
            message.json = String.valueOf(purchase);
            converted.add(message);
        }
        return converted;
    }
}
