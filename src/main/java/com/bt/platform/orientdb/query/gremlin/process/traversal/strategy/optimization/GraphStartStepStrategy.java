/*
 * Optimizes a traversal run outside a graph computer whose start step is a GraphStep. It swaps in
 * a GraphStartStep and folds the run of has-container steps directly after it into that step,
 * labels included. apply edits the traversal in place and logs the result at debug level. Callers
 * reach the strategy only through the single shared instance.
 */
package com.bt.platform.orientdb.query.gremlin.process.traversal.strategy.optimization;

import com.bt.platform.orientdb.query.gremlin.process.traversal.step.sideEffect.GraphStartStep;
import com.bt.platform.utils.logger.Logger;

import org.apache.tinkerpop.gremlin.process.traversal.Step;
import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.step.HasContainerHolder;
import org.apache.tinkerpop.gremlin.process.traversal.step.sideEffect.GraphStep;
import org.apache.tinkerpop.gremlin.process.traversal.strategy.AbstractTraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.util.TraversalHelper;

public final class GraphStartStepStrategy extends AbstractTraversalStrategy<TraversalStrategy.VendorOptimizationStrategy> implements TraversalStrategy.VendorOptimizationStrategy {

  private static Logger logger = Logger.getLogger(GraphStartStepStrategy.class);

/**
 * The constructor is private, so the only object is the one that instance() returns.
 */
private GraphStartStepStrategy() {
  }

  @SuppressWarnings("unchecked")
@Override
  public void apply(final Traversal.Admin<?, ?> traversal) {

    // Computer traversals are returned unchanged and are not logged.
    if (traversal.getEngine().isComputer()) return;

    final Step<?, ?> startStep = traversal.getStartStep();
    // Any other start step leaves the traversal unchanged, though it is still logged.
    if (startStep instanceof GraphStep) {

        GraphStep<?> originalGraphStep = (GraphStep) startStep;
        final GraphStartStep<?> newGraphStep = new GraphStartStep<>(originalGraphStep);
        TraversalHelper.replaceStep(startStep, (Step) newGraphStep, traversal);
        // For example, a GraphStep followed by two has-steps and then another step becomes one
        // GraphStartStep holding both steps' containers, followed by that other step.
        Step<?,?> currentStep = newGraphStep.getNextStep();

        // fold the following has-steps and their labels into the start step
        while (currentStep instanceof HasContainerHolder) {
            ((HasContainerHolder) currentStep).getHasContainers().forEach(newGraphStep::addHasContainer);
            currentStep.getLabels().forEach(newGraphStep::addLabel);
            traversal.removeStep(currentStep);
            currentStep = currentStep.getNextStep();
        }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("StartStepStrategy optimized traversal:" + traversal);
    }
  }

  private static final GraphStartStepStrategy INSTANCE = new GraphStartStepStrategy();

  public static GraphStartStepStrategy instance() {
    return INSTANCE;
  }
}
