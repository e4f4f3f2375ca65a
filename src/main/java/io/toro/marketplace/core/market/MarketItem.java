package io.toro.marketplace.core.market;

/**
 * An item of the marketplace.
 */
public interface MarketItem {

    enum Type {
        PAGE,
        WIDGET,
        SCRIPT,
        UNRECOGNIZED
    }
}
