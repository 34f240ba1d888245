// Stand-in for the host server's query monitoring: every statement scan of a monitored query checks for abort.
package com.zenvatra.trree.monitorRepository;

import com.zenvatra.trree.RepositoryMonitorTrackRecordImpl;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DefaultEvaluationStrategyFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;

import java.util.Comparator;
import java.util.Set;

/** Installed on memory stores: queries started by a monitored connection see statements through abort checks. */
public class AbortableEvaluationStrategyFactory extends DefaultEvaluationStrategyFactory {

    @Override
    public EvaluationStrategy createEvaluationStrategy(Dataset dataset, TripleSource tripleSource,
            EvaluationStatistics evaluationStatistics) {
        RepositoryMonitorTrackRecordImpl record = RepositoryMonitorTrackRecordImpl.evaluating();
        TripleSource source = record == null ? tripleSource : new Checking(tripleSource, record);
        return super.createEvaluationStrategy(dataset, source, evaluationStatistics);
    }

    private record Checking(TripleSource delegate, RepositoryMonitorTrackRecordImpl record) implements TripleSource {
        @Override
        public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
                Resource... contexts) {
            record.checkAborted();
            return new AbortCheckingIteration<>(delegate.getStatements(subj, pred, obj, contexts), record);
        }

        @Override
        public CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subj, IRI pred,
                Value obj, Resource... contexts) {
            record.checkAborted();
            return new AbortCheckingIteration<>(delegate.getStatements(order, subj, pred, obj, contexts), record);
        }

        @Override
        public Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts) {
            return delegate.getSupportedOrders(subj, pred, obj, contexts);
        }

        @Override
        public Comparator<Value> getComparator() {
            return delegate.getComparator();
        }

        @Override
        public ValueFactory getValueFactory() {
            return delegate.getValueFactory();
        }
    }
}
