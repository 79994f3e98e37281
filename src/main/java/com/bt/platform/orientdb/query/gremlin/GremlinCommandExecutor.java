/*
 * Runs a Gremlin command by evaluating its text as a gremlin-groovy script on the shared
 * GremlinExecutor. parse must be called first to store the command, and then execute evaluates it.
 * Each call's arguments are layered over a copy of the engine's global bindings. A Traversal
 * result is drained into a list. On a network protocol thread, plain values are wrapped as
 * documents. Most remaining executor methods return fixed defaults.
 */
package com.bt.platform.orientdb.query.gremlin;

import com.bt.platform.utils.logger.Logger;
import com.orientechnologies.common.listener.OProgressListener;
import com.orientechnologies.orient.core.command.OCommandContext;
import com.orientechnologies.orient.core.command.OCommandExecutor;
import com.orientechnologies.orient.core.command.OCommandRequest;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.graph.gremlin.OCommandGremlin;
import com.orientechnologies.orient.server.network.protocol.ONetworkProtocol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.SimpleBindings;

import org.apache.tinkerpop.gremlin.groovy.engine.GremlinExecutor;
import org.apache.tinkerpop.gremlin.process.traversal.Traversal;

public final class GremlinCommandExecutor implements OCommandExecutor {
	private static Logger logger = Logger.getLogger(GremlinCommandExecutor.class);
	private OCommandGremlin command;
	/**
	 * Language name handed to the script engine manager to pick the Groovy engine.
	 */
	private String lang = "gremlin-groovy";
	private OCommandContext context;

	@Override
	public <RET extends OCommandExecutor> RET parse(OCommandRequest iRequest) {
		// A request that is not an OCommandGremlin fails here with ClassCastException.
		this.command = (OCommandGremlin) iRequest;
		return (RET) this;
	}

	@Override
	public Object execute(Map<Object, Object> iArgs) {
		if (logger.isTraceEnabled()) {
			logger.trace("Executing gremlin command:" + this.command + " Params:" + (iArgs != null ? iArgs : "{}"));
		}

		try {
			GremlinExecutor engine = GremlinExecutorFactory.getInstance().getExecutor();
			// evaluated in this thread, where the command's database and storage transaction are bound
			Bindings bindings = new SimpleBindings(new HashMap<>(engine.getGlobalBindings()));
			if (iArgs != null) {
				// Argument keys are treated as strings, and an argument with the same name as a
				// global replaces it for this call only.
				bindings.putAll((Map<String, Object>) (Map) iArgs);
			}
			Object result = engine.getScriptEngines().eval(this.command.getText(), bindings, lang);
			if (result instanceof Traversal) {
				if (logger.isTraceEnabled()) {
					logger.trace("Gremlin traversal:" + result);
				}
				// Iterating the traversal here means the caller receives finished results and not
				// a lazy traversal.
				result = ((Traversal) result).toList();
			}
			if (result instanceof List && Thread.currentThread() instanceof ONetworkProtocol) {
				// OrientDB's binary protocol sends records only: each other value goes to the remote client as a document {value: v}
				result = ((List<?>) result).stream().map(v -> v == null || v instanceof OIdentifiable ? v : new ODocument().field("value", v)).collect(Collectors.toList());
			}

			if (logger.isTraceEnabled()) {
				logger.trace("Result:" + result);
			}

			return result;
		} catch (Throwable e) {
			logger.error("Failed to execute gremlin command:" + this.command, e);
			throw new RuntimeException("Failed to execute gremlin command:" + this.command, e);
		}
	}

	@Override
	public <RET extends OCommandExecutor> RET setProgressListener(OProgressListener progressListener) {
		return (RET) this;
	}

	public <RET extends OCommandExecutor> RET setLimit(int iLimit) {
		return (RET) this;
	}

	public String getFetchPlan() {
		return null;
	}

	public Map<Object, Object> getParameters() {
		return null;
	}

	public OCommandContext getContext() {
		return this.context;
	}

	@Override
	public void setContext(OCommandContext context) {
		this.context = context;
	}

	/**
	 * Returning false marks the command as possibly changing data.
	 */
	@Override
	public boolean isIdempotent() {
		return false;
	}

	public Set<String> getInvolvedClusters() {
		return null;
	}

	/**
	 * Zero is returned whatever the script does.
	 */
	public int getSecurityOperationType() {
		return 0;
	}

	public boolean involveSchema() {
		return false;
	}
}
