package io.toro.marketplace.core.market;

import java.io.InputStream;
import java.util.function.Function;

/**
 * Turns a downloaded market item's content into an object.
 */
public interface InputStreamMarketItemDownloadFunction<T> extends Function<InputStream, T> {

    @Override
    T apply(InputStream is);
}
