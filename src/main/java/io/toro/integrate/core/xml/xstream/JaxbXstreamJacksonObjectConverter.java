/*
 * Converts objects to and from JSON or XML text using three engines: Jackson for JSON, JAXB for
 * XML classes that carry @XmlRootElement without @XStreamAlias, and XStream for every other XML
 * class. Every read and write overload makes the same choice and wraps any failure in
 * ToroException. JAXB marshallers and unmarshallers, and the set of classes whose XStream
 * annotations were processed, are cached per class unless marshaller.cache.marshallers is exactly
 * "false". clearCaches empties these caches along with XStream's mapper cache. Pretty printing for
 * Jackson and JAXB is on only when marshaller.pretty.print is exactly "true".
 */
package io.toro.integrate.core.xml.xstream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.mapper.CachingMapper;
import com.thoughtworks.xstream.mapper.Mapper;

import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.jackson.ESBJacksonProvider;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.PropertiesManager;
import io.toro.integrate.core.xml.XMLObjectConverter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.mapped.Configuration;

public class JaxbXstreamJacksonObjectConverter extends XMLObjectConverter {


    public static final String PRETTY_PRINT = "marshaller.pretty.print";
    private static final String CACHE_MARSHALLER = "marshaller.cache.marshallers";
    /**
     * Classes already passed to xstream.processAnnotations, so that repeated conversions of one
     * class skip that work while caching is on.
     */
    private Set<Class> annotatedClasses = new HashSet<Class>();
    protected final ESBLogger logger = new ESBLogger(getClass());

    /**
     * Per-class JAXB marshallers and unmarshallers, filled lazily by getMarshaller and
     * getUnmarshaller and emptied by clearCaches.
     */
    private Map<Class, Marshaller> marshallers = null;
    private Map<Class, Unmarshaller> unmarshallers = null;

    private XStream xstream;
    private ObjectMapper objectMapper;

    public JaxbXstreamJacksonObjectConverter() {
        super();
        this.marshallers = new HashMap<Class, Marshaller>();
        this.unmarshallers = new HashMap<Class, Unmarshaller>();

        this.xstream = new XStream();
        // MapEntryConverter is registered before any class annotations are processed. Elements
        // named document-types are skipped instead of failing a read, and only types under io.toro
        // packages may be instantiated from XStream input.
        xstream.registerConverter(new MapEntryConverter());
        this.xstream.ignoreUnknownElements("document-types");
        this.xstream.allowTypesByWildcard(new String[] {"io.toro.**"});
        objectMapper = ESBJacksonProvider.getMapper();
    }

    private void annotateClass(final Class clazz) {
        // An unset property counts as caching enabled, and only the literal string "false" turns
        // caching off; with caching off, annotations are processed again on every call.
        if (!"false".equals(PropertiesManager.getProperty(CACHE_MARSHALLER))) {
            if (!annotatedClasses.contains(clazz)) {
                this.xstream.processAnnotations(clazz);
                this.annotatedClasses.add(clazz);
            }
        } else {
            this.xstream.processAnnotations(clazz);
        }
    }

    private Marshaller getMarshaller(final Class clazz) throws JAXBException {
        if (!"false".equals(PropertiesManager.getProperty(CACHE_MARSHALLER))) {
            Marshaller marshaller = this.marshallers.get(clazz);
            if (marshaller == null) {
                JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
                marshaller = jaxbContext.createMarshaller();
                // The pretty-print property is read only when the marshaller is first built, so a
                // later change to it has no effect on a cached marshaller until clearCaches runs.
                if ("true".equals(PropertiesManager.getProperty(PRETTY_PRINT))) {
                    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                }
                this.marshallers.put(clazz, marshaller);
            }
            return marshaller;
        } else {
            // With caching off, a fresh JAXBContext and marshaller are built on every call, and
            // the pretty-print property is read each time.
            JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
            Marshaller marshaller = jaxbContext.createMarshaller();
            if ("true".equals(PropertiesManager.getProperty(PRETTY_PRINT))) {
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            }
            return marshaller;
        }
    }

    /**
     * Unmarshallers take no pretty-print setting, so the class alone decides which cached entry is
     * used.
     */
    private Unmarshaller getUnmarshaller(final Class clazz) throws JAXBException {
        if (!"false".equals(PropertiesManager.getProperty(CACHE_MARSHALLER))) {
            Unmarshaller unmarshaller = this.unmarshallers.get(clazz);
            if (unmarshaller == null) {
                JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
                unmarshaller = jaxbContext.createUnmarshaller();
                this.unmarshallers.put(clazz, unmarshaller);
            }

            return unmarshaller;
        } else {
            JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
            return jaxbContext.createUnmarshaller();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T from(final Type type, final String xml, final Class<T> clazz) throws ToroException {
        try {
            if (type == Type.JSON) {
                // JSON input is read by Jackson straight into clazz, so this path needs no
                // annotation processing and no no-argument constructor.
                return this.objectMapper.readValue(xml, clazz);
            } else {
                // JAXB is used only when the class has @XmlRootElement and lacks @XStreamAlias; a
                // class with both annotations, or with neither, goes to XStream.
                if (!clazz.isAnnotationPresent(XmlRootElement.class)
                        || clazz.isAnnotationPresent(XStreamAlias.class)) {
                    this.annotateClass(clazz);
                    // XStream fills this new instance, built with the class's no-argument
                    // constructor. A class without an accessible no-argument constructor fails
                    // here and surfaces as ToroException.
                    Object instance = clazz.newInstance();

                    return (T) this.xstream.fromXML(xml, instance);
                } else {
                    return (T) this.getUnmarshaller(clazz).unmarshal(new StringReader(xml));
                }
            }
        } catch (Exception ex) {
            throw new ToroException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T from(final Type type, final Reader reader, final Class<T> clazz) throws ToroException {
        try {
            if (type == Type.JSON) {
                return this.objectMapper.readValue(reader, clazz);
            } else {
                if (!clazz.isAnnotationPresent(XmlRootElement.class)
                        || clazz.isAnnotationPresent(XStreamAlias.class)) {
                    annotateClass(clazz);
                    Object instance = clazz.newInstance();

                    return (T) this.xstream.fromXML(reader, instance);
                } else {
                    return (T) this.getUnmarshaller(clazz).unmarshal(reader);
                }
            }
        } catch (Exception ex) {
            throw new ToroException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T from(final Type type, final InputStream input, final Class<T> clazz) throws ToroException {
        try {
            if (type == Type.JSON) {
                return this.objectMapper.readValue(input, clazz);
            } else {
                if (!clazz.isAnnotationPresent(XmlRootElement.class)
                        || clazz.isAnnotationPresent(XStreamAlias.class)) {
                    annotateClass(clazz);
                    Object instance = clazz.newInstance();

                    return (T) this.xstream.fromXML(input, instance);
                } else {
                    return (T) this.getUnmarshaller(clazz).unmarshal(input);
                }
            }
        } catch (Exception ex) {
            throw new ToroException(ex);
        } finally {
            // The stream is closed here whether the read succeeds or fails, so callers must not
            // reuse it.
            IOUtils.closeQuietly(input);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T from(final Type type, final URL url, final Class<T> clazz) throws ToroException {
        try {
            if (type == Type.JSON) {
                return this.objectMapper.readValue(url, clazz);
            } else {
                if (!clazz.isAnnotationPresent(XmlRootElement.class)
                        || clazz.isAnnotationPresent(XStreamAlias.class)) {
                    annotateClass(clazz);
                    Object instance = clazz.newInstance();

                    // The URL and File overloads hand the source directly to each engine, so
                    // opening and closing it is left to that engine.
                    return (T) this.xstream.fromXML(url, instance);
                } else {
                    return (T) this.getUnmarshaller(clazz).unmarshal(url);
                }
            }
        } catch (Exception ex) {
            throw new ToroException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T from(final Type type, final File file, final Class<T> clazz) throws ToroException {
        try {
            if (type == Type.JSON) {
                return this.objectMapper.readValue(file, clazz);
            } else {
                if (!clazz.isAnnotationPresent(XmlRootElement.class)
                        || clazz.isAnnotationPresent(XStreamAlias.class)) {
                    annotateClass(clazz);
                    Object instance = clazz.newInstance();

                    return (T) this.xstream.fromXML(file, instance);
                } else {
                    return (T) this.getUnmarshaller(clazz).unmarshal(file);
                }
            }
        } catch (Exception ex) {
            throw new ToroException(ex);
        }
    }

    @Override
    public String to(final Type type, final Object obj) throws ToroException {
        try {
            if (type == Type.JSON) {
                // A bare java.lang.Object instance is serialized as an empty string in its place;
                // any other value, including null, goes to jsonFailSafeParser unchanged.
                if (obj != null && obj.getClass().equals(Object.class)) {
                    return this.jsonFailSafeParser("");
                }
                return this.jsonFailSafeParser(obj);
            } else {
                // Unlike the JSON branch, the XML branch dereferences obj, so a null obj ends as a
                // ToroException wrapping a NullPointerException.
                if (!obj.getClass().isAnnotationPresent(XmlRootElement.class)
                        || obj.getClass().isAnnotationPresent(XStreamAlias.class)) {
                    annotateClass(obj.getClass());
                    return this.xstream.toXML(obj);
                } else {
                    StringWriter sw = new StringWriter();
                    this.getMarshaller(obj.getClass()).marshal(obj, sw);
                    sw.close();

                    return sw.toString();
                }
            }
        } catch (Exception ex) {
            throw new ToroException(ex);
        }
    }

    @Override
    public void to(final Type type, final Object obj, final Writer out) throws ToroException {
        try {
            if (type == Type.JSON) {
                // Unlike to(Type, Object), this JSON path has no Jettison fallback and no special
                // case for a bare Object, so Jackson errors go straight to ToroException.
                if ("true".equals(PropertiesManager.getProperty(PRETTY_PRINT))) {
                    this.objectMapper.writerWithDefaultPrettyPrinter().writeValue(out, obj);
                } else {
                    this.objectMapper.writer().writeValue(out, obj);
                }

            } else {
                if (!obj.getClass().isAnnotationPresent(XmlRootElement.class)
                        || obj.getClass().isAnnotationPresent(XStreamAlias.class)) {
                    annotateClass(obj.getClass());
                    this.xstream.toXML(obj, out);
                } else {
                    this.getMarshaller(obj.getClass()).marshal(obj, out);
                }
            }
        } catch (Exception ex) {
            throw new ToroException(ex);
        }
    }

    @Override
    public void to(final Type type, final Object obj, final OutputStream out) throws ToroException {
        try {
            if (type == Type.JSON) {
                if ("true".equals(PropertiesManager.getProperty(PRETTY_PRINT))) {
                    this.objectMapper.writerWithDefaultPrettyPrinter().writeValue(out, obj);
                } else {
                    this.objectMapper.writer().writeValue(out, obj);
                }
            } else {
                if (!obj.getClass().isAnnotationPresent(XmlRootElement.class)
                        || obj.getClass().isAnnotationPresent(XStreamAlias.class)) {
                    annotateClass(obj.getClass());
                    this.xstream.toXML(obj, out);
                } else {
                    this.getMarshaller(obj.getClass()).marshal(obj, out);
                }
            }
        } catch (Exception ex) {
            throw new ToroException(ex);
        }
    }

    /**
     * Used only by to(Type, Object) for JSON, and honours the pretty-print property on the Jackson
     * path. Exceptions thrown by the fallback are not caught here; they reach the caller's
     * ToroException wrapper. The fallback output follows XStream's mapping rather than Jackson's.
     */
    private String jsonFailSafeParser(final Object obj) {
        try {
            if ("true".equals(PropertiesManager.getProperty(PRETTY_PRINT))) {
                return this.objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
            } else {
                return this.objectMapper.writer().writeValueAsString(obj);
            }
        } catch (final Exception ex) {
            // fall back to XStream's Jettison JSON output when Jackson cannot serialize the object
            final StringWriter buffer = new StringWriter();
            this.xstream.marshal(obj, new JettisonMappedXmlDriver(new Configuration(), false).createWriter(buffer));
            return buffer.toString();
        }
    }

    @Override
    public void clearCaches() {
        this.logger.debugIfEnabled("Clearing all conversion caches");
        // Only a CachingMapper can be flushed. Otherwise a message goes to standard error, and the
        // JAXB and annotation caches are still cleared below.
        Mapper m = this.xstream.getMapper();
        if (m instanceof CachingMapper) {
            ((CachingMapper) m).flushCache();
        } else {
            System.err.println("XStream caches could not be flushed");
        }
        this.marshallers.clear();
        this.unmarshallers.clear();
        // After clearing, the next conversion of each class rebuilds its JAXB objects and
        // processes its XStream annotations again.
        this.annotatedClasses.clear();
    }
}
