/*
 * Converts a collection with XStream, writing every element under one fixed element name and
 * reading every element back as one fixed class. The class name is resolved on each read. When the
 * three-argument constructor is used, that class is java.lang.String.
 */
package io.toro.integrate.core.xml.xstream;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.io.ExtendedHierarchicalStreamWriterHelper;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

public class ExplicitListConverter extends CollectionConverter {

  private String alias;
  private String className;

  public ExplicitListConverter(final Mapper mapper, final Class classType,
      final String alias, final String className) {
    super(mapper, classType);
    this.alias = alias;
    this.className = className;
  }

  public ExplicitListConverter(final Mapper mapper, final Class classType,
      final String alias) {
    this(mapper, classType, alias, String.class.getName());
  }

  @Override
  protected void writeItem(final Object item, final MarshallingContext context,
                           final HierarchicalStreamWriter writer) {
    // The item's runtime class is handed to the helper so that writers which handle type
    // information can use it, while the element name is always the alias.
    ExtendedHierarchicalStreamWriterHelper.startNode(writer, this.alias, item.getClass());
    context.convertAnother(item);
    writer.endNode();
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected Object readItem(final HierarchicalStreamReader reader, final UnmarshallingContext context, final Object current) {
    try {
      // The element name in the input is not consulted. An unknown class name fails here and is
      // rethrown unchecked, which aborts reading the whole collection.
      final Class type = Class.forName(this.className);
      return context.convertAnother(current, type);
    } catch (final Exception ex) {
      throw new RuntimeException(ex);
    }
  }

}
