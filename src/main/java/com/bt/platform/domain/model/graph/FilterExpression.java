package com.bt.platform.domain.model.graph;

/**
 * A path expression with its parameters, as handed to PathExpressionFactory.
 */
public class FilterExpression {
	private final String pathExpression;
	private final boolean analyze;
	private final Object[] params;

	/**
	 * @param analyze whether the filters are analysed for index use
	 */
	public FilterExpression(String pathExpression, boolean analyze, Object... params) {
		this.pathExpression = pathExpression;
		this.analyze = analyze;
		this.params = params;
	}

	public String getPathExpression() {
		return pathExpression;
	}

	public boolean isAnalyze() {
		return analyze;
	}

	public Object[] getParams() {
		return params;
	}

	@Override
	public String toString() {
		return pathExpression;
	}
}
