// Host stand-in: a result of the host's table store, read row by row.
package com.gallavio.storage;

public interface QueryResult {

    boolean hasMoreElements();

    Tuple nextElement();

    void close();
}
