package app.billing;

import functions.AngleFunction;

import java.util.ArrayList;

import rs.core.task.Task2;

public interface PurchaseApi {
    void requestPurchases(boolean forceRemote, AngleFunction callback);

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
