package org.cydavio.deltaExtractor;

import org.cydavio.trace.MethodExecution;
import org.cydavio.trace.Statement;
import org.cydavio.trace.TracePoint;

/**
 * オブジェクトの別名(エイリアス)
 * A place where the followed object is held: a parameter, this, a call's result, an argument, a
 * receiver or a returned value. The statement is null where the alias lies at the execution's
 * entry or exit.
 */
public class Alias {
	public enum AliasType {
		FORMAL_PARAMETER, THIS, METHOD_INVOCATION, ACTUAL_ARGUMENT, RECEIVER, RETURN_VALUE
	}

	private AliasType aliasType;
	private String objectId;
	private TracePoint occurrencePoint;

	public Alias(AliasType aliasType, String objectId, MethodExecution methodExecution, Statement statement) {
		this.aliasType = aliasType;
		this.objectId = objectId;
		this.occurrencePoint = new TracePoint(methodExecution, statement);
	}

	public AliasType getAliasType() {
		return aliasType;
	}

	public String getObjectId() {
		return objectId;
	}

	public TracePoint getOccurrencePoint() {
		return occurrencePoint;
	}

	public MethodExecution getMethodExecution() {
		return occurrencePoint.getMethodExecution();
	}

	public String getMethodSignature() {
		return getMethodExecution().getSignature();
	}

	/**
	 * The statement's line, or 0 at an entry or exit.
	 */
	public int getLineNo() {
		Statement statement = occurrencePoint.getStatement();
		return statement != null ? statement.getLineNo() : 0;
	}
}
