// Stand-in for Google Play Billing's user-choice details; billing is not rebuilt here.
package events;

import java.util.ArrayList;

import org.json.JSONObject;

public final class PurchaseEvent {
    public final JSONObject json;
    public final ArrayList<ProductEvent> products;

    public PurchaseEvent(JSONObject json, ArrayList<ProductEvent> products) {
        this.json = json;
        this.products = products;
    }

    public static final class ProductEvent {
        public String id;
        public String type;
        public String offerToken;
    }
}
