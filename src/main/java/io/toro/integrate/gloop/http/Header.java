/*
 * Holds one HTTP header as a name, a value, an optional default value and a literal flag, and
 * converts it to and from a Gloop model that references the Header type. It can also render
 * headers as text blocks, quoting literal values and inserting the rest as written.
 */
package io.toro.integrate.gloop.http;

import com.google.common.base.Preconditions;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents an HTTP header of {@link Request}.
 *
 * <p>Conventions:
 * <ul>
 * <li>The name property is used as the name of the header</li>
 * <li>The value property is used as the value for the header</li>
 * <li>The default value of the value property is used as the default value for the header</li>
 * </ul>
 *
 */
public final class Header {

	static final String QUALIFIED_GLOOP_NAME = "io.toro.integrate.http.Header";
	private static final String KEY_NAME = "name";
	private static final String KEY_VALUE = "value";

	private final String name;
	private final String value;
	private final String defaultValue;
	private final boolean literal;
	
	/**
	 * Headers read from a model have no default value and are always literal, so asExpression
	 * quotes their values.
	 */
	private Header(GloopModel model) {
		this(Models.<String>getProperty(KEY_NAME, model), Models.<String>getProperty(KEY_VALUE, model), null, true);
	}

	private Header(String name, String value, String defaultValue, boolean literal) {
		this.name = Preconditions.checkNotNull(name, "null name");
		this.value = value;
		this.defaultValue = defaultValue;
		this.literal = literal;
	}

	private Header(String name, boolean literal) {
		this(name, name, null, literal);
	}

	public static Header fromModel(GloopModel model) {
		Preconditions.checkArgument(model != null, "null GloopModel");
		return new Header(model);
	}
	
	/**
	 * Uses the name itself as the value and marks it non-literal, so asExpression writes the name
	 * unquoted in the value slot; for example create("token") renders its value line as value
	 * token.
	 */
	public static Header create(String name) {
		return new Header(name, false);
	}

	public static Header create(String name, String value) {
        return create(name, value, null);
    }

	public static Header create(String name, String value, String defaultValue) {
        return create(name, value, defaultValue, true);
    }

	public static Header create(String name, String value, String defaultValue, boolean literal) {
		return new Header(name, value, defaultValue, literal);
	}

	public static GloopModel createModel() {
		return GloopModelBuilder.New(simpleTypeName())
						.reference(QUALIFIED_GLOOP_NAME)
						.build();
	}
	
    public static GloopModel createModel(String name, String value) {
        return createModel(name, value, null);
    }

	public static GloopModel createModel(String name, String value, String defaultValue) {
		GloopModel model = createModel();
		model.setProperty(KEY_NAME, name);
		model.setProperty(KEY_VALUE, value);
        // The default is attached only when given, so a model built without one carries none.
        if (defaultValue != null) {
            Models.setPropertyDefaultValue(model, KEY_VALUE, defaultValue);
        }
		return model;
	}

	/**
	 * Example: a literal header with name Accept and value text/plain yields a block opening with
	 * header {, then a tab-indented line name 'Accept', then value 'text/plain', then a closing
	 * brace, followed by the platform line separator. The name is always single-quoted, while a
	 * non-literal value goes in bare.
	 */
	public static String asExpression(List<Header> headers) {
        String format = new StringBuilder(simpleTypeName() + " {\n")
                .append("\t").append(KEY_NAME).append(" '%s'\n")
                .append("\t").append(KEY_VALUE).append(" %s\n")
                .append("}")
                .toString();
        StringBuilder expr = new StringBuilder();
		for (Header header : headers) {
		    String headerValue = header.value;
		    if (header.literal) {
                headerValue = "'" + headerValue + "'";
            }
            expr.append(String.format(format, header.name, headerValue)).append(System.lineSeparator());
		}
		return expr.toString();
	}

	private static String simpleTypeName() {
        return StringUtils.uncapitalize(Header.class.getSimpleName());
    }

    /**
     * The literal flag is not carried into the model, so a Header rebuilt with fromModel is always
     * literal.
     */
    public GloopModel toModel() {
		return createModel(this.name, this.value, this.defaultValue);
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}

}
