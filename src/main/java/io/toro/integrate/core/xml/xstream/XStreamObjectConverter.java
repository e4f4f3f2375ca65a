/*
 * Converts objects to and from XML or JSON using two XStream instances, one with the default XML
 * driver and one with the Jettison JSON driver. Before each conversion, the XStream annotations of
 * the given class are processed on both instances, once per class, tracked in a set guarded by
 * this object's lock that clearCaches empties. The requested class only feeds annotation
 * processing. The result is whatever object the input describes, cast to the caller's type.
 */
package io.toro.integrate.core.xml.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;

import io.toro.integrate.core.xml.XMLObjectConverter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class XStreamObjectConverter extends XMLObjectConverter {

	private final XStream xstream;
	private final XStream jsonXStream;
	private final Set<Class> annotatedClasses = new HashSet<Class>();

	public XStreamObjectConverter() {
		xstream = new XStream();
		// Elements named document-types are skipped instead of failing a read, and only io.toro
		// types may be instantiated. The JSON instance gets the same type permission but not the
		// skip rule.
		xstream.ignoreUnknownElements("document-types");
		xstream.allowTypesByWildcard(new String[] {"io.toro.**"});

		jsonXStream = new XStream(new JettisonMappedXmlDriver());
		jsonXStream.allowTypesByWildcard(new String[] {"io.toro.**"});
	}

	private synchronized void annotateClass(final Class clazz) {
		if (!annotatedClasses.contains(clazz)) {
			xstream.processAnnotations(clazz);
			jsonXStream.processAnnotations(clazz);
			annotatedClasses.add(clazz);
		}
	}

	@Override
	public <T> T from(final Type type, final String xml, final Class<T> clazz) {
		annotateClass(clazz);
		// Any Type other than XML, not only JSON, is read with the Jettison instance.
		if (type == Type.XML) {
			return (T) xstream.fromXML(xml);
		} else {
			return (T) jsonXStream.fromXML(xml);
		}
	}

	@Override
	public <T> T from(final Type type, final Reader reader, final Class<T> clazz) {
		annotateClass(clazz);
		if (type == Type.XML) {
			return (T) xstream.fromXML(reader);
		} else {
			return (T) jsonXStream.fromXML(reader);
		}
	}

	@Override
	public <T> T from(final Type type, final InputStream input, final Class<T> clazz) {
		annotateClass(clazz);
		if (type == Type.XML) {
			return (T) xstream.fromXML(input);
		} else {
			return (T) jsonXStream.fromXML(input);
		}
	}

	@Override
	public <T> T from(final Type type, final URL url, final Class<T> clazz) {
		annotateClass(clazz);
		if (type == Type.XML) {
			return (T) xstream.fromXML(url);
		} else {
			return (T) jsonXStream.fromXML(url);
		}
	}

	@Override
	public <T> T from(final Type type, final File file, final Class<T> clazz) {
		annotateClass(clazz);
		if (type == Type.XML) {
			return (T) xstream.fromXML(file);
		} else {
			return (T) jsonXStream.fromXML(file);
		}
	}

	@Override
	public String to(final Type type, final Object obj) {
		// A null obj fails here with a NullPointerException before any output is written.
		annotateClass(obj.getClass());
		if (type == Type.XML) {
			return xstream.toXML(obj);
		} else {
			return jsonXStream.toXML(obj);
		}
	}

	@Override
	public void to(final Type type, final Object obj, final Writer out) {
		annotateClass(obj.getClass());
		if (type == Type.XML) {
			xstream.toXML(obj, out);
		} else {
			jsonXStream.toXML(obj, out);
		}
	}

	@Override
	public void to(final Type type, final Object obj, final OutputStream out) {
		annotateClass(obj.getClass());
		if (type == Type.XML) {
			xstream.toXML(obj, out);
		} else {
			jsonXStream.toXML(obj, out);
		}
	}

	@Override
	public synchronized void clearCaches() {
		// Only the set is cleared, so the next conversion of each class processes its annotations
		// again on both instances.
		annotatedClasses.clear();
	}
}
