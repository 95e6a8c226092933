package com.zenvizo.xtreamproiptv.utils;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. It answers unpaid;
 * only a test's own call to setPurchased changes that.
 */
public final class PurchaseManager {
    public static final PurchaseManager manager = new PurchaseManager();

    private boolean purchased;

    private PurchaseManager() {
    }

    public boolean isPurchased() {
        return purchased;
    }

    /** For tests only. */
    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
