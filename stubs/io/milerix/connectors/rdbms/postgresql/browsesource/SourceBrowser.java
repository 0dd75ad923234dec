// Stand-in for the PostgreSQL connector's source browser: the core's JDBC browser, with the catalogs limited to the connected database.
package io.milerix.connectors.rdbms.postgresql.browsesource;

import io.milerix.saas.ingestion.core.connectors.jdbc.browsesource.AbstractJDBCSourceBrowser;
import io.milerix.saas.ingestion.pojo.Source;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

/**
 * The PostgreSQL driver lists every database of the server as a catalog but returns the tables of
 * the connected database whatever catalog is asked for, so the core browser would record each
 * table once per database. Here getCatalogs returns the connected database alone.
 */
public class SourceBrowser extends AbstractJDBCSourceBrowser {

    @Override
    public Connection getConnectionToDataStore(Source source) {
        Connection connection = super.getConnectionToDataStore(source);
        return proxy(Connection.class, connection, (target, method, args) -> method.getName().equals("getMetaData")
                ? proxy(DatabaseMetaData.class, connection.getMetaData(), (metaData, m, a) -> m.getName().equals("getCatalogs")
                        ? connection.createStatement().executeQuery("select current_database() as \"TABLE_CAT\"")
                        : invoke(m, metaData, a))
                : invoke(method, connection, args));
    }

    private interface Call {
        Object call(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, T target, Call call) {
        InvocationHandler handler = (p, method, args) -> call.call(target, method, args);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    private static Object invoke(java.lang.reflect.Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
