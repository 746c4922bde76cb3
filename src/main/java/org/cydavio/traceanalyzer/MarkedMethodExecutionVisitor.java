/*
 * Rebuilds a trace walk into MarkedMethodExecution trees grouped by thread. Each pre-visit of a
 * method wraps the execution, attaches it to the node on top of the stack and pushes it. The
 * matching post-visit pops it, and if the stack is then empty, records it as a top-level execution
 * of the current thread. Threads with no executions recorded are dropped.
 */
package org.cydavio.traceanalyzer;

import java.util.ArrayList;
import java.util.Stack;

import org.cydavio.trace.IMethodExecutionVisitor;
import org.cydavio.trace.MethodExecution;
import org.cydavio.trace.ThreadInstance;

public class MarkedMethodExecutionVisitor implements IMethodExecutionVisitor {

	private ArrayList<MarkedThread> markedThreads = new ArrayList<MarkedThread>();
	/**
	 * Replaced by a fresh list in preVisitThread, which must run before that thread's method
	 * visits.
	 */
	private ArrayList<MarkedMethodExecution> topMethodExecutions = null;
	private Stack<MarkedMethodExecution> callStack = new Stack<MarkedMethodExecution>();
	
	public boolean preVisitThread(ThreadInstance thread) {
		topMethodExecutions = new ArrayList<MarkedMethodExecution>();
		return false;
	}

	public boolean postVisitThread(ThreadInstance thread) {
		if (topMethodExecutions.size() > 0) {
			// Only threads with at least one top-level execution are kept.
			markedThreads.add(new MarkedThread(thread.getId(), topMethodExecutions));
		}
		return false;
	}

	public boolean preVisitMethodExecution(MethodExecution methodExecution) {
		MarkedMethodExecution child = new MarkedMethodExecution(methodExecution);
		if (!callStack.isEmpty()) {
			MarkedMethodExecution parent = callStack.peek();
			parent.addChild(child);
		}
		callStack.push(child);
		return false;
	}

	public boolean postVisitMethodExecution(MethodExecution methodExecution, ArrayList<MethodExecution> children) {
		MarkedMethodExecution markedMethodExecution = callStack.pop();
		if (callStack.isEmpty()) {
			topMethodExecutions.add(markedMethodExecution);
		}
		return false;
	}

	public ArrayList<MarkedThread> getMarkedThreads() {
		return markedThreads;
	}
}
