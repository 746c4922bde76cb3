package org.cydavio.trace;

/**
 * A place in a method execution: the statement there, or null for its entry or exit.
 */
public class TracePoint {
	private MethodExecution methodExecution;
	private Statement statement;

	public TracePoint(MethodExecution methodExecution, Statement statement) {
		this.methodExecution = methodExecution;
		this.statement = statement;
	}

	public MethodExecution getMethodExecution() {
		return methodExecution;
	}

	public Statement getStatement() {
		return statement;
	}
}
