/*
 * Runs the same filters over four pages and four widgets named ant, bee, cat and dog, saved once
 * in a shared context over a temp home. Each condition must give the same names in the same order
 * from the page service in SQL, the widget service in memory and a Hibernate Criteria built by
 * ConditionCriteriaFunction. Helpers build relations and nested AND/OR conditions, and check adds
 * an ascending name order so the results compare as lists. Further tests cover descending order
 * with skip and limit, dotted property paths, REGEXP, where the backends differ, and filters read
 * from JSON.
 */
package io.toro.cde.core.common;

import static io.toro.cde.core.common.Operator.Relational.*;
import static org.junit.jupiter.api.Assertions.*;

import io.toro.cde.core.CdeConfiguration;
import io.toro.cde.core.CdeModel;
import io.toro.cde.core.common.base.ConditionCriteriaFunction;
import io.toro.cde.core.page.Page;
import io.toro.cde.core.page.PageService;
import io.toro.cde.core.widget.Widget;
import io.toro.cde.core.widget.WidgetService;
import io.toro.integrate.context.ApplicationContextHolder;
import io.toro.marketplace.JsonMarketItemDownloadFunction;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The same filters over pages in H2 (JPA criteria), widgets in memory and, for conditions, a
 * Hibernate Criteria through ConditionCriteriaFunction.
 */
class FilterRulesTest {

    /**
     * Kept in name order so ALL can be the expected result of an unfiltered ascending query.
     */
    static final List<String> ALL = List.of("ant", "bee", "cat", "dog");

    static final String previousHome = System.getProperty("toroesb.home");
    @TempDir
    static Path home;
    static AnnotationConfigApplicationContext context;
    static PageService pages;
    static WidgetService widgets;

    @BeforeAll
    static void start() {
        System.setProperty("toroesb.home", home.toString());
        context = new AnnotationConfigApplicationContext(CdeConfiguration.class, ApplicationContextHolder.class);
        pages = context.getBean(PageService.class);
        widgets = context.getBean(WidgetService.class);
        // Each name is saved both as a page with path /name and as a widget, so both services hold
        // the same four names.
        for (String name : ALL) {
            pages.savePage(Page.builder().name(name).path("/" + name).build());
            widgets.saveWidget(Widget.builder().name(name).build());
        }
    }

    @AfterAll
    static void stop() {
        context.close();
        if (previousHome == null) {
            System.clearProperty("toroesb.home");
        } else {
            System.setProperty("toroesb.home", previousHome);
        }
    }

    static Filter.Condition.Relation rel(Operator.Relational operator, String left, Object... right) {
        return Filter.Condition.Relation.create(operator, left, right);
    }

    static Filter.Condition and(Object... parts) {
        return parts(Filter.Condition.andBuilder(), parts);
    }

    static Filter.Condition or(Object... parts) {
        return parts(Filter.Condition.orBuilder(), parts);
    }

    /**
     * Each part is added as a nested condition if it is one and otherwise cast to a relation, so
     * any other type fails with ClassCastException.
     */
    static Filter.Condition parts(Filter.Condition.Builder builder, Object... parts) {
        for (Object part : parts) {
            if (part instanceof Filter.Condition) {
                builder.condition((Filter.Condition) part);
            } else {
                builder.relation((Filter.Condition.Relation) part);
            }
        }
        return builder.build();
    }

    /**
     * Checks the condition (sorted by name) in SQL, in memory and through a Criteria.
     */
    static void check(Filter.Condition condition, String... expected) {
        // The services get an ascending name order through the filter, and the Criteria gets the
        // same order directly, so all three lists compare in one order.
        Filter filter = Filter.builder().condition(condition).order(new Filter.Order("name", true)).build();
        check(filter, expected);
        try (Session session = context.getBean(SessionFactory.class).openSession()) {
            Criteria criteria = session.createCriteria(Page.class).addOrder(org.hibernate.criterion.Order.asc("name"));
            // apply must return the very Criteria it was given, with the condition's restrictions
            // added to it.
            assertSame(criteria, new ConditionCriteriaFunction(criteria).apply(condition));
            @SuppressWarnings("unchecked")
            List<Page> found = criteria.list();
            assertEquals(List.of(expected), names(found), "criteria " + condition);
        }
    }

    /**
     * A filter passed here directly keeps its own order, skip and limit; the Criteria check is
     * left out.
     */
    static void check(Filter filter, String... expected) {
        assertEquals(List.of(expected), names(pages.findPages(filter)), "sql " + filter);
        assertEquals(List.of(expected), names(widgets.findWidgets(filter)), "memory " + filter);
    }

    static List<String> names(Collection<? extends CdeModel> models) {
        return models.stream().map(CdeModel::getName).collect(Collectors.toList());
    }

    @Test
    void relations() {
        check(and(rel(EQUAL, "name", "bee")), "bee");
        check(and(rel(NOT_EQUAL, "name", "bee")), "ant", "cat", "dog");
        check(and(rel(GREATER_THAN, "name", "cat")), "dog");
        check(and(rel(GREATER_THAN_EQUAL, "name", "cat")), "cat", "dog");
        check(and(rel(LESS_THAN, "name", "bee")), "ant");
        check(and(rel(LESS_THAN_EQUAL, "name", "bee")), "ant", "bee");
        // BETWEEN takes two values and compares strings, so "b" to "cz" spans bee and cat but not
        // ant or dog.
        check(and(rel(BETWEEN, "name", "b", "cz")), "bee", "cat");
        check(and(rel(IN, "name", "ant", "dog", "eel")), "ant", "dog");
        check(and(rel(NOT_IN, "name", "ant", "dog")), "bee", "cat");
        // LIKE uses SQL wildcards, _ for one character and % for any run, so _a% matches only cat.
        check(and(rel(LIKE, "name", "_a%")), "cat");
        check(and(rel(NOT_LIKE, "name", "%e%")), "ant", "cat", "dog");
        // EXISTS with true matches every non-null name, and with false matches none here.
        check(and(rel(EXISTS, "name", true)), "ant", "bee", "cat", "dog");
        check(and(rel(EXISTS, "name", false)));
        // EQUAL with two right-hand values is rejected.
        assertThrows(IllegalArgumentException.class, () -> check(and(rel(EQUAL, "name", "a", "b"))));
    }

    @Test
    void nestingAndEmptyJunctions() {
        // Nested conditions combine with the outer operator: ant, or names from cat upward other
        // than dog, giving ant and cat.
        check(or(rel(EQUAL, "name", "ant"), and(rel(GREATER_THAN_EQUAL, "name", "cat"), rel(NOT_EQUAL, "name", "dog"))), "ant", "cat");
        check(and(rel(LIKE, "name", "%e%"), or(rel(EQUAL, "name", "bee"), rel(EQUAL, "name", "dog"))), "bee");
        // An empty AND matches everything and an empty OR matches nothing.
        check(and(), "ant", "bee", "cat", "dog");
        check(Filter.builder().condition(or()).build());
        check(Filter.builder().order(new Filter.Order("name", true)).build(), ALL.toArray(new String[0]));
    }

    @Test
    void ordersSkipAndLimit() {
        Filter.Builder descending = Filter.builder().order(new Filter.Order("name", false));
        check(descending.build(), "dog", "cat", "bee", "ant");
        // Skip and limit apply after sorting: descending gives dog, cat, bee, ant, skipping one
        // and taking two leaves cat and bee.
        check(descending.skip(1).limit(2).build(), "cat", "bee");
    }

    @Test
    void nestedPropertyWithAMissingParentReadsAsNull() {
        // The extra widget is removed in finally so other tests keep seeing four widgets; the four
        // widgets without meta must simply not match rather than fail on the missing parent.
        Widget eel = widgets.saveWidget(Widget.builder().name("eel").meta(new CdeModel.Meta("2.0")).build());
        try {
            assertEquals(List.of("eel"), names(widgets.findWidgets(Filter.builder().condition(and(rel(EQUAL, "meta.version", "2.0"))).build())));
        } finally {
            widgets.deleteWidget(eel);
        }
    }

    @Test
    void regexp() {
        Filter filter = Filter.builder().condition(and(rel(REGEXP, "name", "^[bc]"))).build();
        // The in-memory widget search finds names where the pattern matches, here those starting
        // with b or c; the result is sorted because this filter has no order.
        assertEquals(List.of("bee", "cat"), names(widgets.findWidgets(filter)).stream().sorted().collect(Collectors.toList()));
        assertEquals(List.of(), names(pages.findPages(filter)), "JPA has no REGEXP, so the query fails and finds nothing");
        // Through the Criteria, REGEXP does work on pages: t$ matches ant and cat.
        try (Session session = context.getBean(SessionFactory.class).openSession()) {
            Criteria criteria = session.createCriteria(Page.class);
            new ConditionCriteriaFunction(criteria).apply(and(rel(REGEXP, "name", "t$")));
            assertEquals(List.of("ant", "cat"), names(((List<Page>) criteria.list())).stream().sorted().collect(Collectors.toList()));
        }
    }

    @Test
    void jsonFilterThroughTheContextMapper() {
        // An OR of a relation and a nested IN condition matches ant, cat and dog; sorted
        // descending that is dog, cat, ant, and skip 1 with limit 1 leaves cat.
        String json = "{\"condition\": {\"operator\": \"OR\","
                + " \"relations\": [{\"operator\": \"EQUAL\", \"leftOperand\": \"name\", \"rightOperand\": \"ant\"}],"
                + " \"conditions\": [{\"relations\": [{\"operator\": \"IN\", \"leftOperand\": \"name\", \"rightOperand\": [\"cat\", \"dog\"]}]}]},"
                + " \"orders\": [{\"propertyName\": \"name\", \"ascending\": false}], \"skip\": 1, \"limit\": 1}";
        JsonMarketItemDownloadFunction<Filter> download = new JsonMarketItemDownloadFunction<>(Filter.class, new ObjectMapperSupplier()) { };
        check(download.apply(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))), "cat");
        // A JSON string containing a filter's JSON is also read; here the order has no ascending
        // flag and sorts ascending, so limit 2 gives ant and bee.
        String quoted = "\"{\\\"limit\\\": 2, \\\"orders\\\": [{\\\"propertyName\\\": \\\"name\\\"}]}\"";
        check(download.apply(new ByteArrayInputStream(quoted.getBytes(StandardCharsets.UTF_8))), "ant", "bee");
        // Malformed JSON throws rather than yielding a null filter.
        assertThrows(RuntimeException.class, () -> download.apply(new ByteArrayInputStream("{".getBytes(StandardCharsets.UTF_8))));
    }
}
