package app.billing;

import functions.AngleFunction;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import rs.core.task.Task2;

public interface PurchaseApi {
    void requestPurchases(boolean forceRemote, AngleFunction callback);

    default void requestPurchases(boolean forceRemote) {
        requestPurchases(forceRemote, null);
    }

    /**
     * Calls callback with true once the service is connected, with false when it can't be.
     */
    void whenReady(Function1<Boolean, Unit> callback);

    void addProductIds(List<String> productIds);

    /**
     * Product details of the ids added, null before they are loaded.
     */
    List<SkuDetails> getSkuDetailsList();

    Task2 requestSkuDetails(boolean force);

    /**
     * The purchases found by the last request, none when nothing was bought.
     */
    List<Purchase> getPurchases();

    Function0<Unit> getOnPurchasesUpdated();

    void setOnPurchasesUpdated(Function0<Unit> callback);

    boolean isDiscountStillGranted();

    boolean isLifetimeSupported();

    /**
     * The service's id: "play", "rustore", "rustore_new" or "huawei".
     */
    String getServiceId();

    void openSubscriptionPage(String productId);

    Task2 queryPurchases(boolean i);

    void reportPurchases(ArrayList items);

    /**
     * Default-argument helper: bit 2 of mask means the caller left out callback, which then
     * becomes null.
     */
    abstract class DefaultImpls {
        public static void requestPurchases(PurchaseApi api, boolean forceRemote, AngleFunction callback, int mask, Object o) {
            // A non-null o signals a super call, which this helper rejects.
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: requestPurchases");
            } else {
                if ((mask & 2) != 0) {
                    callback = null;
                }
                api.requestPurchases(forceRemote, callback);
            }
        }
    }
}
