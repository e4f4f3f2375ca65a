package io.toro.integrate.core.database;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.Value;

/**
 * The configuration of a JDBC data source, and the metadata types read from one.
 */
@Data
public class Database {

    /** Names the data source. */
    private String name;
    /** Optional: else the driver is found from the URL. */
    private String driverClassName;
    private String url;
    private String username;
    private String password;
    /** Optional: the most pooled connections. */
    private Integer maximumPoolSize;

    /**
     * Whether a data source is running.
     */
    public enum Status {
        STARTED, STOPPED
    }

    /**
     * The keyword lists a database reports.
     */
    public enum KeywordType {
        SQL, NUMERIC_FUNCTIONS, STRING_FUNCTIONS, SYSTEM_FUNCTIONS, TIME_DATE_FUNCTIONS
    }

    @Value
    @Builder
    public static class Schema {
        String catalog;
        String name;
    }

    @Value
    @Builder
    public static class Table {
        String catalog;
        String schema;
        String name;
        String type;
        String remarks;

        @Value
        @Builder
        public static class Column {
            String name;
            /** A {@link java.sql.Types} value. */
            int dataType;
            String typeName;
            int size;
            boolean nullable;
            int position;

            /**
             * Narrows columns: null fields narrow nothing, except a null schema which means the
             * connection's schema. The pattern uses JDBC's {@code %} and {@code _}.
             */
            @Value
            @Builder
            public static class Filter {
                String catalog;
                String schema;
                String namePattern;

                public static Filter empty() {
                    return builder().build();
                }
            }
        }

        /**
         * Narrows tables: null fields narrow nothing, except a null schema which means the
         * connection's schema. The pattern uses JDBC's {@code %} and {@code _}.
         */
        @Value
        @Builder
        public static class Filter {
            String catalog;
            String schema;
            String namePattern;
            /** Table types such as {@code TABLE} or {@code VIEW}. */
            List<String> types;

            public static Filter empty() {
                return builder().build();
            }
        }
    }

    /**
     * A function or a procedure.
     */
    @Value
    @Builder
    public static class Function {
        String catalog;
        String schema;
        String name;
        String specificName;
        String remarks;

        /**
         * A parameter or result of a function or procedure.
         */
        @Value
        @Builder
        public static class Column {
            String name;
            /** The JDBC column kind: in, out, in-out, return or result. */
            int columnType;
            /** A {@link java.sql.Types} value. */
            int dataType;
            String typeName;
            boolean nullable;
            int position;

            /**
             * Narrows columns: null fields narrow nothing, except a null schema which means the
             * connection's schema. The pattern uses JDBC's {@code %} and {@code _}.
             */
            @Value
            @Builder
            public static class Filter {
                String catalog;
                String schema;
                String namePattern;

                public static Filter empty() {
                    return builder().build();
                }
            }
        }

        /**
         * Narrows functions or procedures: null fields narrow nothing, except a null schema
         * which means the connection's schema. The pattern uses JDBC's {@code %} and {@code _}.
         */
        @Value
        @Builder
        public static class Filter {
            String catalog;
            String schema;
            String namePattern;

            public static Filter empty() {
                return builder().build();
            }
        }
    }
}
