/*
 * Declares the conversion contract: each from overload reads a different kind of source into an
 * instance of the given class, and each to overload writes an object in the chosen format as a
 * string or to a writer or stream, reporting failures as ToroException.
 */
package io.toro.integrate.core.xml;

import io.toro.integrate.core.exception.ToroException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

/**
 * Converts objects to and from XML or JSON.
 */
public abstract class XMLObjectConverter {

    /**
     * Picks the format for every from and to call.
     */
    public enum Type {
        XML,
        JSON
    }

    public abstract <T> T from(Type type, String text, Class<T> clazz) throws ToroException;

    public abstract <T> T from(Type type, Reader reader, Class<T> clazz) throws ToroException;

    public abstract <T> T from(Type type, InputStream input, Class<T> clazz) throws ToroException;

    public abstract <T> T from(Type type, URL url, Class<T> clazz) throws ToroException;

    public abstract <T> T from(Type type, File file, Class<T> clazz) throws ToroException;

    public abstract String to(Type type, Object obj) throws ToroException;

    public abstract void to(Type type, Object obj, Writer out) throws ToroException;

    public abstract void to(Type type, Object obj, OutputStream out) throws ToroException;

    public abstract void clearCaches();
}
