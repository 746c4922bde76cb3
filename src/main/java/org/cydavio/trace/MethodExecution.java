/*
 * Models one call as a node of a call tree. addStatement fills the tree: each invocation added
 * here sets the called execution's caller to this one and appends it to children, so children
 * follow statement order. Code climbs through getCallerMethodExecution, which getParent
 * duplicates, and descends through getChildren.
 */
package org.cydavio.trace;

import java.util.ArrayList;

/**
 * メソッドの一回の実行
 * thisObjId is the receiver, or for a constructor the new object. arguments holds the object ids
 * of the object arguments in order, and returnValue the returned object's id or null.
 */
public class MethodExecution {
	private String signature;
	private String declaringClassName;
	private String thisClassName;
	private String thisObjId;
	/**
	 * Holds object ids only; DeltaExtractor calls contains on it to tell whether an object came in
	 * as a parameter, and TraceJSON gives an empty list rather than null when none are recorded.
	 */
	private ArrayList<String> arguments;
	private String returnValue;
	private boolean constructor;
	private long entryTime;
	private long exitTime;
	private ArrayList<Statement> statements = new ArrayList<Statement>();
	private ArrayList<MethodExecution> children = new ArrayList<MethodExecution>();
	/**
	 * Stays null until this execution is added to another through a MethodInvocation, so thread
	 * roots keep null, and that null is where DeltaExtractor stops climbing.
	 */
	private MethodExecution callerMethodExecution = null;

	public MethodExecution(String signature, String declaringClassName, String thisClassName, String thisObjId,
			ArrayList<String> arguments, String returnValue, boolean constructor, long entryTime, long exitTime) {
		this.signature = signature;
		this.declaringClassName = declaringClassName;
		this.thisClassName = thisClassName;
		this.thisObjId = thisObjId;
		this.arguments = arguments;
		this.returnValue = returnValue;
		this.constructor = constructor;
		this.entryTime = entryTime;
		this.exitTime = exitTime;
	}

	/**
	 * Appends a statement; an invocation also makes its called execution the next child.
	 */
	public void addStatement(Statement statement) {
		statements.add(statement);
		if (statement instanceof MethodInvocation) {
			MethodExecution called = ((MethodInvocation) statement).getCalledMethodExecution();
			// Set on the called execution here rather than in its constructor, since the caller is
			// known only when the invocation is added; adding the same execution twice leaves the
			// last caller and lists it twice.
			called.callerMethodExecution = this;
			children.add(called);
		}
	}

	public String getSignature() {
		return signature;
	}

	public String getDeclaringClassName() {
		return declaringClassName;
	}

	public String getThisClassName() {
		return thisClassName;
	}

	public String getThisObjId() {
		return thisObjId;
	}

	public ArrayList<String> getArguments() {
		return arguments;
	}

	public String getReturnValue() {
		return returnValue;
	}

	public boolean isConstructor() {
		return constructor;
	}

	public long getEntryTime() {
		return entryTime;
	}

	public long getExitTime() {
		return exitTime;
	}

	public ArrayList<Statement> getStatements() {
		return statements;
	}

	public ArrayList<MethodExecution> getChildren() {
		return children;
	}

	public MethodExecution getCallerMethodExecution() {
		return callerMethodExecution;
	}

	public MethodExecution getParent() {
		return callerMethodExecution;
	}
}
