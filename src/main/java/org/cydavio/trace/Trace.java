package org.cydavio.trace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * 実行トレース
 * スレッドIDからスレッドへの対応をファイル順に保持する
 */
public class Trace {
	protected LinkedHashMap<String, ThreadInstance> threads = new LinkedHashMap<String, ThreadInstance>();

	public LinkedHashMap<String, ThreadInstance> getAllThreads() {
		return threads;
	}

	/**
	 * Visits every thread and, depth first in time order, every execution that lies wholly inside
	 * [markStart, markEnd]. Unmarked executions are passed through, so their marked descendants are
	 * still visited. A visit that returns true ends the traversal.
	 */
	public void traverseMarkedMethodExecutions(IMethodExecutionVisitor visitor, long markStart, long markEnd) {
		for (ThreadInstance thread : threads.values()) {
			if (visitor.preVisitThread(thread))
				return;
			for (MethodExecution root : thread.getRoot()) {
				if (traverseMarkedMethodExecutions(visitor, root, markStart, markEnd))
					return;
			}
			if (visitor.postVisitThread(thread))
				return;
		}
	}

	private boolean traverseMarkedMethodExecutions(IMethodExecutionVisitor visitor, MethodExecution methodExecution, long markStart, long markEnd) {
		boolean marked = isMarked(methodExecution, markStart, markEnd);
		if (marked && visitor.preVisitMethodExecution(methodExecution))
			return true;
		for (MethodExecution child : methodExecution.getChildren()) {
			if (traverseMarkedMethodExecutions(visitor, child, markStart, markEnd))
				return true;
		}
		return marked && visitor.postVisitMethodExecution(methodExecution, methodExecution.getChildren());
	}

	/**
	 * The signatures of all executions, in every thread, that are not marked.
	 */
	public HashSet<String> getUnmarkedMethodSignatures(long markStart, long markEnd) {
		HashSet<String> signatures = new HashSet<String>();
		ArrayList<MethodExecution> executions = new ArrayList<MethodExecution>();
		for (ThreadInstance thread : threads.values()) {
			executions.addAll(thread.getRoot());
		}
		while (!executions.isEmpty()) {
			MethodExecution methodExecution = executions.remove(executions.size() - 1);
			if (!isMarked(methodExecution, markStart, markEnd))
				signatures.add(methodExecution.getSignature());
			executions.addAll(methodExecution.getChildren());
		}
		return signatures;
	}

	private boolean isMarked(MethodExecution methodExecution, long markStart, long markEnd) {
		return markStart <= methodExecution.getEntryTime() && methodExecution.getExitTime() <= markEnd;
	}
}
