/*
 * Holds a thread id and its top-level method executions as the root of a thread in the call tree.
 * searchUniqueMethodInvocation runs the execution-level search on each top-level execution and
 * sets the thread's value to 1 if any of them returns more than 0. getUniqueMethodExecutions
 * collects the unique executions into one list, tree by tree and in pre-order.
 */
package org.cydavio.traceanalyzer;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * スレッドのインスタンス
 * 各スレッドに最上位メソッドの実行をリストで保持する
 */
public class MarkedThread {

	private String id;
	/**
	 * The list is held as passed in, and getChildren returns it directly.
	 */
	private ArrayList<MarkedMethodExecution> methodExecutions;
	private int uniqueMethodInvokedFrom = 0;
	
	public MarkedThread(String id, ArrayList<MarkedMethodExecution> methodExecutions) {
		this.id = id;
		this.methodExecutions = methodExecutions;
	}

	public String getId() {
		return id;
	}
	
	public ArrayList<MarkedMethodExecution> getChildren() {
		return methodExecutions;
	}
	
	public void searchUniqueMethodInvocation(HashSet<String> commonMethodSignatures) {
		// Once set to 1, later searches return at once, whatever set they are given.
		if (uniqueMethodInvokedFrom > 0)
			return;
		for (int i = 0; i < methodExecutions.size(); i++) {
			int h = methodExecutions.get(i).searchUniqueMethodInvocation(commonMethodSignatures);
			if (h > 0)
				uniqueMethodInvokedFrom = 1;
		}
	}
	
	public ArrayList<MarkedMethodExecution> getUniqueMethodExecutions(HashSet<String> unmarkedMethodSignatures) {
		ArrayList<MarkedMethodExecution> uniqueMethodExecutions = new ArrayList<MarkedMethodExecution>();
		for (int i = 0; i < methodExecutions.size(); i++) {
			methodExecutions.get(i).getUniqueMethodExecutions(unmarkedMethodSignatures, uniqueMethodExecutions);
		}
		return uniqueMethodExecutions;
	}

	public int isUniqueMethodInvokedFrom() {
		return uniqueMethodInvokedFrom;
	}
}
