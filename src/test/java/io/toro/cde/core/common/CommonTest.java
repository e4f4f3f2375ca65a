/*
 * Checks the static Names helpers, the bean-to-map and map-to-bean functions, and the JSON byte
 * converter of CdeModel.Meta directly, without a Spring context.
 */
package io.toro.cde.core.common;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.ImmutableSet;

import io.toro.cde.core.CdeModel;
import io.toro.cde.core.common.base.BeanMapFunction;
import io.toro.cde.core.common.base.MapBeanFunction;
import io.toro.cde.core.widget.Widget;
import io.toro.marketplace.core.market.MarketItem;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CommonTest {

    @Test
    void names() {
        // Prefixes are trimmed and joined to the name with ::; a blank prefix leaves the name
        // alone, a null string has an empty prefix, and removal drops only the first segment.
        assertEquals("p::x", Names.encodePrefixWithString(" p ", "x"));
        assertEquals("x", Names.encodePrefixWithString("  ", "x"));
        assertEquals("a", Names.extractPrefixFromString("a::b::c"));
        assertEquals("", Names.extractPrefixFromString(null));
        assertEquals("b::c", Names.removePrefixFromString("a::b::c"));
        assertEquals("::x", Names.removePrefixFromString("::x"));
        assertEquals("my_file.txt", Names.normalizeForFilename("my file.txt"));
        // A marketplace id joins the vendor with its trailing dots dropped, the lowercased type
        // and the lowercased name without spaces; a null name is left out, while a name with no
        // usable characters or the UNRECOGNIZED type is rejected.
        assertEquals("acme.widget.myitem", Names.generateMarketplaceId("acme..", MarketItem.Type.WIDGET, "My Item"));
        assertEquals("acme.page", Names.generateMarketplaceId("acme", MarketItem.Type.PAGE, null));
        assertThrows(IllegalArgumentException.class, () -> Names.generateMarketplaceId("acme", MarketItem.Type.SCRIPT, "!!"));
        assertThrows(IllegalArgumentException.class, () -> Names.generateMarketplaceId("acme", MarketItem.Type.UNRECOGNIZED, "x"));
    }

    @Test
    void beanAndMapFunctions() {
        Widget widget = Widget.builder().id("1").name("w").meta(new CdeModel.Meta("2.0")).build();
        // With no property set, every non-null property is mapped, so null files are absent; a set
        // picks dotted paths and skips unknown or null ones, and false maps nothing.
        Map<String, Object> all = new BeanMapFunction<Widget>() { }.apply(widget);
        assertEquals("w", all.get("name"));
        assertFalse(all.containsKey("files"));
        assertEquals(Map.of("name", "w", "meta.version", "2.0"),
                new BeanMapFunction<Widget>(ImmutableSet.of("name", "meta.version", "missing", "files")) { }.apply(widget));
        assertEquals(Map.of(), new BeanMapFunction<Widget>(false) { }.apply(widget));

        MapBeanFunction<Widget> toWidget = new MapBeanFunction<Widget>(Widget.class) { };
        // A nested map fills the nested meta bean; an empty or null map gives null, and an unknown
        // key is rejected.
        Widget back = toWidget.apply(Map.of("name", "w", "meta", Map.of("version", "2.0")));
        assertEquals("2.0", back.getMeta().getVersion());
        assertNull(toWidget.apply(Map.of()));
        assertNull(toWidget.apply(null));
        assertThrows(IllegalArgumentException.class, () -> toWidget.apply(Map.of("unknown", 1)));
    }

    @Test
    void jsonBytesConverterNullAndEmpty() {
        // Null becomes an empty array, an empty or null array becomes null, an empty Meta writes
        // {}, and malformed JSON throws.
        CdeModel.MetaConverter converter = new CdeModel.MetaConverter();
        assertArrayEquals(new byte[0], converter.convertToDatabaseColumn(null));
        assertNull(converter.convertToEntityAttribute(new byte[0]));
        assertNull(converter.convertToEntityAttribute(null));
        assertEquals("{}", new String(converter.convertToDatabaseColumn(new CdeModel.Meta()), StandardCharsets.UTF_8));
        assertEquals(new CdeModel.Meta("1"), converter.convertToEntityAttribute(converter.convertToDatabaseColumn(new CdeModel.Meta("1"))));
        assertThrows(RuntimeException.class, () -> converter.convertToEntityAttribute("{".getBytes(StandardCharsets.UTF_8)));
    }
}
