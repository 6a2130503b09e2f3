// Stand-in for the in-app purchase plug-in's billing client handle; billing is not rebuilt here.
package billing;

public final class BillingApi {
}
