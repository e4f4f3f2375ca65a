package io.toro.integrate.endpoint;

import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Changes the context before each fire.
 */
interface ContextOperator extends UnaryOperator<Context> {

    /** The keys, and their types, that this operator adds. */
    Map<String, Class> getContextTypeMap();
}
