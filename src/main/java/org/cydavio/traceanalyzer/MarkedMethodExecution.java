/*
 * Wraps one MethodExecution from a trace as a call-tree node, adding a list of children and a
 * uniqueness value. Children come from one of two sources. addChild builds them when the visitor
 * rebuilds a marked tree; otherwise the first call to getChildren wraps the raw children in
 * reverse order and caches them. searchUniqueMethodInvocation compares signatures against a set of
 * common ones and stores 2 when this method's signature is not in the set, 1 when only a
 * descendant's is, and 0 otherwise. The label provider reads that value through
 * isUniqueMethodInvokedFrom.
 */
package org.cydavio.traceanalyzer;

import java.util.ArrayList;
import java.util.HashSet;

import org.cydavio.trace.MethodExecution;

/**
 * マークされたトレースデータのメソッド実行
 */
public class MarkedMethodExecution {

	private MethodExecution methodExecution;
	/**
	 * Null means not built yet. Once it is set, by either addChild or getChildren, the raw
	 * children are never read again.
	 */
	private ArrayList<MarkedMethodExecution> children = null;
	private int uniqueMethodInvokedFrom = 0;
	
	public MarkedMethodExecution(MethodExecution methodExecution) {
		this.methodExecution = methodExecution;
	}

	public void addChild(MarkedMethodExecution child) {
		if (children == null) {
			children = new ArrayList<MarkedMethodExecution>();
		}
		children.add(child);
	}

	public ArrayList<MarkedMethodExecution> getChildren() {
		if (children == null) {
			ArrayList<MethodExecution> rawChildren = methodExecution.getChildren();
			// 時系列の逆順に並び替える
			children = new ArrayList<MarkedMethodExecution>();
			for (int i = 0; i < rawChildren.size(); i++) {
				// Inserting at index 0 reverses the order: raw [a, b, c] becomes [c, b, a].
				children.add(0, new MarkedMethodExecution(rawChildren.get(i)));
			}
		}
		return children;
	}
	
	/**
	 * Returns the raw MethodExecution's parent, not a MarkedMethodExecution.
	 */
	public Object getParent() {
		return methodExecution.getParent();
	}
	
	public String getSignature() {
		return methodExecution.getSignature();
	}

	public String getDeclaringClassName() {
		return methodExecution.getDeclaringClassName();
	}
	
	public String getReceiverClassName() {
		return methodExecution.getThisClassName();
	}
	
	public int searchUniqueMethodInvocation(HashSet<String> commonMethodSignatures) {
		// A result above 0 is cached, so later calls return it even if given a different set. A
		// result of 0 is worked out again on each call.
		if (uniqueMethodInvokedFrom > 0)
			return uniqueMethodInvokedFrom;
		if (isUniqueMethod(commonMethodSignatures))
			uniqueMethodInvokedFrom = 2;
		ArrayList<MarkedMethodExecution> children = getChildren();
		// Every child is searched even after a hit, so each descendant gets its own value set.
		for (int i = 0; i < children.size(); i++) {
			int u = children.get(i).searchUniqueMethodInvocation(commonMethodSignatures);
			// A value of 2 is kept, never lowered to 1.
			if (uniqueMethodInvokedFrom == 0 && u > 0)
				uniqueMethodInvokedFrom = 1;
		}
		return uniqueMethodInvokedFrom;
	}
	
	/**
	 * Pre-order: each node is added to the list before its descendants.
	 */
	public void getUniqueMethodExecutions(HashSet<String> commonMethodSignatures, ArrayList<MarkedMethodExecution> uniqueMethodExecutions) {
		if (isUniqueMethod(commonMethodSignatures))
			uniqueMethodExecutions.add(this);
		ArrayList<MarkedMethodExecution> children = getChildren();
		for (int n = 0; n < children.size(); n++) {
			children.get(n).getUniqueMethodExecutions(commonMethodSignatures, uniqueMethodExecutions);
		}
	}

	public int isUniqueMethodInvokedFrom() {
		return uniqueMethodInvokedFrom;
	}
	
	private boolean isUniqueMethod(HashSet<String> commonMethodSignatures) {
		return !commonMethodSignatures.contains(getSignature());
	}
}
