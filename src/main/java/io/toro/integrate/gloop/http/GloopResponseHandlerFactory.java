package io.toro.integrate.gloop.http;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import org.apache.http.client.ResponseHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Makes the handler that turns an HTTP response into a {@link Response} model.
 */
public interface GloopResponseHandlerFactory {

    /**
     * @param returnType how the content is returned
     * @param httpContext the context the request is executed with, holding the cookie store
     * @param context the Gloop execution context of the call
     * @param throwHttpExceptions whether a status of 500 or more throws instead of being returned
     */
    ResponseHandler<GloopModel> create(ReturnType returnType, HttpContext httpContext,
                                       GloopExecutionContext context, boolean throwHttpExceptions);
}
