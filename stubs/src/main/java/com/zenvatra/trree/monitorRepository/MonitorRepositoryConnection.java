// Stand-in for the host server's monitored connection: its queries stop when its track record is aborted.
package com.zenvatra.trree.monitorRepository;

import com.zenvatra.trree.RepositoryMonitorTrackRecordHelper;
import com.zenvatra.trree.RepositoryMonitorTrackRecordImpl;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;
import org.eclipse.rdf4j.query.impl.IteratingGraphQueryResult;
import org.eclipse.rdf4j.query.impl.IteratingTupleQueryResult;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.base.RepositoryConnectionWrapper;
import org.eclipse.rdf4j.rio.RDFHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MonitorRepositoryConnection extends RepositoryConnectionWrapper {
    private final SailConnectionImpl sailConnectionImpl = new SailConnectionImpl();

    public MonitorRepositoryConnection(Repository repository, RepositoryConnection delegate) {
        super(repository, delegate);
    }

    public SailConnectionImpl getSailConnectionImpl() {
        return sailConnectionImpl;
    }

    /** The part of the host's sail connection the module uses: its track record helper. */
    public static class SailConnectionImpl {
        private final RepositoryMonitorTrackRecordHelper trackRecordHelper = new RepositoryMonitorTrackRecordHelper();

        public RepositoryMonitorTrackRecordHelper getTrackRecordHelper() {
            return trackRecordHelper;
        }
    }

    @Override
    public Query prepareQuery(QueryLanguage ql, String query, String baseURI) {
        return monitored(super.prepareQuery(ql, query, baseURI));
    }

    @Override
    public TupleQuery prepareTupleQuery(QueryLanguage ql, String query, String baseURI) {
        return monitored(super.prepareTupleQuery(ql, query, baseURI));
    }

    @Override
    public GraphQuery prepareGraphQuery(QueryLanguage ql, String query, String baseURI) {
        return monitored(super.prepareGraphQuery(ql, query, baseURI));
    }

    @Override
    public BooleanQuery prepareBooleanQuery(QueryLanguage ql, String query, String baseURI) {
        return monitored(super.prepareBooleanQuery(ql, query, baseURI));
    }

    @Override
    public void close() {
        try {
            super.close();
        } finally {
            sailConnectionImpl.getTrackRecordHelper().connectionClosed();
        }
    }

    /** A proxy of the query whose evaluate methods check the track record. */
    @SuppressWarnings("unchecked")
    private <Q extends Query> Q monitored(Q query) {
        Class<?> type = query instanceof TupleQuery ? TupleQuery.class
                : query instanceof GraphQuery ? GraphQuery.class
                : query instanceof BooleanQuery ? BooleanQuery.class : null;
        if (type == null) {
            return query;
        }
        RepositoryMonitorTrackRecordImpl record = sailConnectionImpl.getTrackRecordHelper().getTrackRecord();
        return (Q) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    if (!method.getName().equals("evaluate")) {
                        return invoke(method, query, args);
                    }
                    if (args == null || args.length == 0) {
                        Object result = record.evaluate(() -> invoke(method, query, null));
                        if (result instanceof TupleQueryResult r) {
                            return new IteratingTupleQueryResult(r.getBindingNames(), new AbortCheckingIteration<>(r, record));
                        }
                        if (result instanceof GraphQueryResult r) {
                            return new IteratingGraphQueryResult(r.getNamespaces(), new AbortCheckingIteration<>(r, record));
                        }
                        return result;
                    }
                    if (args[0] instanceof TupleQueryResultHandler handler) {
                        QueryResults.report(((TupleQuery) proxy).evaluate(), handler);
                    } else {
                        QueryResults.report(((GraphQuery) proxy).evaluate(), (RDFHandler) args[0]);
                    }
                    return null;
                });
    }

    private static Object invoke(Method method, Object target, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException re) {
                throw re;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
