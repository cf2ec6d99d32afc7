// Host stand-in: a query on a Table of the host's store: projection (with a projection map of SQL
// expressions), value filters on columns, grouping, a count column and ordering. Table.query
// turns it into SQL with the values as parameters.
package com.gallavio.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueryFilter {

    /** Operators of addValueFilter (1 less, 3 greater and 5 not equal are the others). */
    public static final int LESS_OR_EQUAL = 2, GREATER_OR_EQUAL = 4, EQUAL = 6;
    private static final String[] SQL_OPERATORS = {null, "<", "<=", ">", ">=", "!=", "="};

    private final Table table;
    String[] projection;
    Map<String, String> projectionMap;
    String groupBy;
    String orderBy;
    private final StringBuilder selection = new StringBuilder();
    final List<String> selectionArgs = new ArrayList<>();

    QueryFilter(Table table) {
        this.table = table;
    }

    public void setProjection(String[] projection) {
        this.projection = projection;
    }

    public void setProjectionMap(Map<String, String> projectionMap) {
        this.projectionMap = new LinkedHashMap<>(projectionMap);
    }

    /**
     * Adds "column operator value" to the selection, joined to the filters before it with OR when
     * or is true, else with AND.
     */
    public void addValueFilter(int colIndex, boolean or, int operator, Object value) {
        join(or);
        selection.append(table.getColName(colIndex)).append(' ').append(SQL_OPERATORS[operator]).append(" ?");
        selectionArgs.add(String.valueOf(value));
    }

    /** Adds "column IN (values)" (no row matches an empty list), joined with AND. */
    public void addValuesFilter(int colIndex, List<?> values) {
        join(false);
        selection.append(table.getColName(colIndex)).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            selection.append(i == 0 ? "?" : ",?");
            selectionArgs.add(String.valueOf(values.get(i)));
        }
        selection.append(')');
    }

    private void join(boolean or) {
        if (selection.length() > 0) {
            selection.insert(0, '(').append(or ? ") OR " : ") AND ");
        }
    }

    public void setGroupByColumn(String column) {
        groupBy = column;
    }

    /** Adds the SQL expression as a result column named name (after the projection's columns). */
    public void setCountColumn(String name, String expression) {
        if (projectionMap == null) {
            projectionMap = new LinkedHashMap<>();
            for (String column : projection) {
                projectionMap.put(column, column);
            }
        }
        projectionMap.put(name, expression + " AS " + name);
        String[] columns = new String[projection.length + 1];
        System.arraycopy(projection, 0, columns, 0, projection.length);
        columns[projection.length] = name;
        projection = columns;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    String getSelection() {
        return selection.length() == 0 ? null : selection.toString();
    }
}
