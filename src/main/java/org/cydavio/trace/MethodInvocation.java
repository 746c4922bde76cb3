/*
 * Ties a caller's statement to the called execution; MethodExecution.addStatement reads it to set
 * caller and child links.
 */
package org.cydavio.trace;

/**
 * メソッド呼び出し文
 */
public class MethodInvocation extends Statement {
	private MethodExecution calledMethodExecution;

	public MethodInvocation(MethodExecution calledMethodExecution, int lineNo, long timeStamp) {
		super(lineNo, timeStamp);
		this.calledMethodExecution = calledMethodExecution;
	}

	public MethodExecution getCalledMethodExecution() {
		return calledMethodExecution;
	}
}
