/*
 * Base for download functions that read an input stream as JSON and turn it into an instance of
 * the class given at construction. The ObjectMapper is taken from the supplier once and is then
 * open to subclasses.
 */
package io.toro.marketplace;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import io.toro.marketplace.core.market.InputStreamMarketItemDownloadFunction;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Supplier;

public abstract class JsonMarketItemDownloadFunction<T>
    implements InputStreamMarketItemDownloadFunction<T> {

    private final Class<? extends T> actualClass;
    protected final ObjectMapper objectMapper;

    public JsonMarketItemDownloadFunction(Class<? extends T> actualClass,
                                          Supplier<ObjectMapper> objectMapperSupplier) {

        this.actualClass = Preconditions.checkNotNull(actualClass, "null class");
        // The supplier is called only once, here; a null mapper fails construction with
        // NullPointerException.
        this.objectMapper = Preconditions.checkNotNull(objectMapperSupplier.get(), "null objectMapper");
    }

    @Override
    public T apply(InputStream is) {

        try {
            return objectMapper.readValue(is, actualClass);

        } catch (IOException ex) {
            // Jackson parse and mapping errors are IOExceptions, so they are wrapped here in an
            // unchecked exception, which lets apply keep its signature.
            throw new RuntimeException("Unable to transform stream", ex);
        }
    }

}
