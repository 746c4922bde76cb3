package org.cydavio.trace;

import java.util.ArrayList;

/**
 * Trace.traverseMarkedMethodExecutions calls these; a visit that returns true ends the traversal.
 */
public interface IMethodExecutionVisitor {
	public boolean preVisitThread(ThreadInstance thread);

	public boolean postVisitThread(ThreadInstance thread);

	public boolean preVisitMethodExecution(MethodExecution methodExecution);

	public boolean postVisitMethodExecution(MethodExecution methodExecution, ArrayList<MethodExecution> children);
}
