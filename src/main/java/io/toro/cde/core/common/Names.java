/*
 * Static string helpers for names: prefix a value with a trimmed prefix and "::", read or strip
 * that prefix again, replace characters unsafe in file names, and build lowercase dotted
 * marketplace ids from a prefix, an item type and a name.
 */
package io.toro.cde.core.common;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import io.toro.marketplace.core.market.MarketItem;

/**
 * Utility class to generate an object's name and marketplaceId. For example, prefix it with a
 * CustomerId
 *
 * Stateless and thread safe.
 */
public final class Names {

    static final String SEPARATOR = "::";
    static final String SEPARATOR_MARKETID = ".";

    public static String encodePrefixWithString(final String prefix, final String value) {
        // A null or blank prefix leaves the value unchanged; the prefix is trimmed but the value
        // is not, so ("  team ", "widget") gives "team::widget".
        final String trimmed = Strings.nullToEmpty(prefix).trim();
        return !Strings.isNullOrEmpty(trimmed)
                ? trimmed.concat(SEPARATOR).concat(value)
                : value;
    }

    public static String extractPrefixFromString(final String value) {
        final String val = Strings.nullToEmpty(value);
        // Only the first separator counts: "a::b::c" yields "a".
        if (val.contains(SEPARATOR)) {
            int index = val.indexOf(SEPARATOR);
            return val.substring(0, index);
        } else {
            return "";
        }
    }

    public static String removePrefixFromString(final String value) {
        final String prefix = extractPrefixFromString(value);
        // "a::b::c" becomes "b::c"; "::x" has an empty prefix and is returned unchanged, as is a
        // null value.
        return prefix.isEmpty() ? value : value.substring(prefix.length() + SEPARATOR.length());
    }

    public static String normalizeForFilename(final String name) {
        final String result = Strings.nullToEmpty(name);
        // Each character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, and null becomes an empty string.
        return result.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    public static String generateMarketplaceId(
            final String prefix,
            final MarketItem.Type type,
            final String name) {
        Preconditions.checkArgument(type != MarketItem.Type.UNRECOGNIZED, "Can't generate id for unrecognized type");
        // Strip any trailing '.' from the prefix
        String trimmedPrefix = prefix;
        // Removes repeated trailing dots, so "org.." becomes "org"; a null prefix throws here.
        while (trimmedPrefix.endsWith(SEPARATOR_MARKETID)) {
            trimmedPrefix = trimmedPrefix.substring(0, trimmedPrefix.lastIndexOf(SEPARATOR_MARKETID));
        }

        // A null name is skipped by the joiner; prefix "org.team." with name "My App" gives
        // "org.team.<type>.myapp" once the space is removed on the next line.
        String result = Joiner.on(SEPARATOR_MARKETID).skipNulls().join(trimmedPrefix, type.name(), name).toLowerCase();
        result = result.replaceAll("[^a-zA-Z0-9._-]", "");
        // An empty name, or one made only of removed characters, leaves a trailing dot and is
        // rejected.
        Preconditions.checkArgument(!result.endsWith( SEPARATOR_MARKETID), "Invalid name '%s'", name);
        return result;
    }

}
