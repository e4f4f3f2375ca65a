package io.toro.integrate.database;

import io.toro.integrate.core.database.Database;

import java.util.List;

/**
 * to work with the external data source, may be get schema, table, sequence, function, procedure.
 *
 */
public interface DataSource extends javax.sql.DataSource {

    /**
     * get database config.
     *
     * @return not null
     */
    Database getConfig();

    /**
     * get datasource status.
     *
     * @return not null
     */
    Database.Status getStatus();

    /**
     * query for schemas.
     *
     * @return not null
     */
    List<Database.Schema> getSchemas();

    /**
     * Find all tables in the default schema.
     */
    default List<Database.Table> getTables() {
        // Each no-filter overload passes an empty filter to the filtered overload, so
        // implementations only need to provide the filtered versions.
        return getTables(Database.Table.Filter.empty());
    }

    /**
     * query for tables.
     *
     * @param filter not null
     * @return not null
     * @throws NullPointerException if filter is null
     */
    List<Database.Table> getTables(Database.Table.Filter filter);

    /**
     * Get table columns in the default schema.
     *
     * @param tableName not null
     * @return not null
     * @throws NullPointerException if tableName is null
     */
    default List<Database.Table.Column> getTableColumns(final String tableName) {
        // The null check on tableName is left to the two-argument overload.
        return getTableColumns(tableName, Database.Table.Column.Filter.empty());
    }

    /**
     * Get table columns.
     *
     * @param tableName not null
     * @param filter    not null
     * @return not null
     * @throws NullPointerException if {@code filter} is null
     */
    List<Database.Table.Column> getTableColumns(String tableName, Database.Table.Column.Filter filter);

    /**
     * Get functions in the default schema.
     *
     * @return not null
     */
    default List<Database.Function> getFunctions() {
        return getFunctions(Database.Function.Filter.empty());
    }

    /**
     * Get functions.
     *
     * @param filter not null
     * @return not null
     * @throws NullPointerException if {@code filter} is null
     */
    List<Database.Function> getFunctions(Database.Function.Filter filter);

    /**
     * Get the columns of a function.
     *
     * @param functionName not null
     * @return not null
     * @throws NullPointerException if {@code functionName} is null
     */
    default List<Database.Function.Column> getFunctionColumns(String functionName) {
        // The null check on functionName is left to the two-argument overload.
        return getFunctionColumns(functionName, Database.Function.Column.Filter.empty());
    }

    /**
     * Get the columns of a function.
     *
     * @param functionName not null
     * @param filter       not null
     * @return not null
     * @throws NullPointerException if any param is null
     */
    List<Database.Function.Column> getFunctionColumns(String functionName, Database.Function.Column.Filter filter);

    /**
     * Get procedures in the default schema.
     *
     * @return not null
     */
    default List<Database.Function> getProcedures() {
        // Procedures share the function model: same filter type and same result element type as
        // getFunctions.
        return getProcedures(Database.Function.Filter.empty());
    }

    /**
     * Get procedures.
     *
     * @param filter not null
     * @return not null
     * @throws NullPointerException if {@code filter} is null
     */
    List<Database.Function> getProcedures(Database.Function.Filter filter);

    /**
     * Get procedure columns (parameters) for a procedure
     *
     * @param procName the name of the procedure
     * @return not null
     * @throws NullPointerException if {@code procName} is null
     */
    default List<Database.Function.Column> getProcedureColumns(String procName) {
        // Procedure parameters use the function column filter and column type.
        return getProcedureColumns(procName, Database.Function.Column.Filter.empty());
    }

    /**
     * Get procedure columns (parameters) for a procedure.
     *
     * @param procName not null
     * @param filter   not null
     * @return not null
     * @throws NullPointerException if any param is null
     */
    List<Database.Function.Column> getProcedureColumns(String procName, Database.Function.Column.Filter filter);

    /**
     * keywords defined by datasource.
     *
     * @param type not null
     * @return not null
     */
    List<String> getKeywords(Database.KeywordType type);

}
