package org.cydavio.deltaExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.cydavio.deltaExtractor.Alias.AliasType;
import org.cydavio.trace.FieldAccess;
import org.cydavio.trace.FieldUpdate;
import org.cydavio.trace.IMethodExecutionVisitor;
import org.cydavio.trace.MethodExecution;
import org.cydavio.trace.MethodInvocation;
import org.cydavio.trace.Reference;
import org.cydavio.trace.Statement;
import org.cydavio.trace.ThreadInstance;
import org.cydavio.trace.Trace;

/**
 * デルタ抽出
 * From the field update that stored one object into a field of another, follows both objects
 * backward through the trace to the coordinator, the execution that both were reached from.
 */
public class DeltaExtractor {
	/**
	 * The order of aliases that happen at one time: at a call the receiver before the arguments,
	 * then the callee's parameters and this; at a return the returned value before the call's result.
	 */
	private static final List<AliasType> ORDER_AT_SAME_TIME = Arrays.asList(AliasType.RECEIVER, AliasType.ACTUAL_ARGUMENT,
			AliasType.FORMAL_PARAMETER, AliasType.THIS, AliasType.RETURN_VALUE, AliasType.METHOD_INVOCATION);

	private Trace trace;
	private MethodExecution updatingExecution;
	private int updateIndex;

	public DeltaExtractor(Trace trace) {
		this.trace = trace;
	}

	/**
	 * Extracts the delta of the first field update that stored the object dstObjectId into a
	 * field of the object srcObjectId, and reports its aliases to the collector. Returns null when
	 * the trace holds no such update.
	 */
	public ExtractedStructure extract(final String srcObjectId, final String dstObjectId, IAliasCollector aliasCollector) {
		updatingExecution = null;
		trace.traverseMarkedMethodExecutions(new IMethodExecutionVisitor() {
			public boolean preVisitThread(ThreadInstance thread) {
				return false;
			}

			public boolean postVisitThread(ThreadInstance thread) {
				return false;
			}

			public boolean preVisitMethodExecution(MethodExecution methodExecution) {
				ArrayList<Statement> statements = methodExecution.getStatements();
				for (int i = 0; i < statements.size(); i++) {
					if (statements.get(i) instanceof FieldUpdate
							&& srcObjectId.equals(((FieldUpdate) statements.get(i)).getContainerObjId())
							&& dstObjectId.equals(((FieldUpdate) statements.get(i)).getValueObjId())) {
						updatingExecution = methodExecution;
						updateIndex = i;
						return true;
					}
				}
				return false;
			}

			public boolean postVisitMethodExecution(MethodExecution methodExecution, ArrayList<MethodExecution> children) {
				return false;
			}
		}, Long.MIN_VALUE, Long.MAX_VALUE);
		if (updatingExecution == null)
			return null;

		// The coordinator's execution is the first caller that the stored object did not come into as a parameter.
		MethodExecution coordinator = updatingExecution;
		while (coordinator.getArguments().contains(dstObjectId) && coordinator.getCallerMethodExecution() != null) {
			coordinator = coordinator.getCallerMethodExecution();
		}

		List<Alias> aliases = new ArrayList<Alias>();
		List<Reference> srcSide = follow(srcObjectId, updatingExecution, updateIndex, coordinator, aliases);
		List<Reference> dstSide = follow(dstObjectId, updatingExecution, updateIndex, coordinator, aliases);
		// Every called execution that an alias lies in gets its receiver at the call.
		for (int i = 0; i < aliases.size(); i++) {
			MethodExecution methodExecution = aliases.get(i).getMethodExecution();
			MethodExecution caller = methodExecution.getCallerMethodExecution();
			if (methodExecution != coordinator && caller != null) {
				addAlias(aliases, AliasType.RECEIVER, methodExecution.getThisObjId(), caller,
						caller.getStatements().get(indexOfCall(caller, methodExecution)));
			}
		}
		aliases.sort(Comparator.comparingLong(DeltaExtractor::timeOf)
				.thenComparingInt(alias -> ORDER_AT_SAME_TIME.indexOf(alias.getAliasType())));
		for (Alias alias : aliases) {
			aliasCollector.addAlias(alias);
		}
		return new ExtractedStructure(new Delta(srcSide, dstSide));
	}

	/**
	 * Follows the object backward from before the statement at index in the execution, step by
	 * step to where it came from, adding the aliases it passes. Returns the references through
	 * which it was reached, the one that ends at the object first.
	 */
	private List<Reference> follow(String objectId, MethodExecution methodExecution, int index, MethodExecution coordinator, List<Alias> aliases) {
		List<Reference> references = new ArrayList<Reference>();
		while (true) {
			boolean found = false;
			for (int i = index - 1; i >= 0 && !found; i--) {
				Statement statement = methodExecution.getStatements().get(i);
				if (statement instanceof FieldAccess && objectId.equals(((FieldAccess) statement).getValueObjId())) {
					// read from a field: the container is followed from here
					FieldAccess fieldAccess = (FieldAccess) statement;
					references.add(new Reference(fieldAccess.getContainerObjId(), objectId,
							fieldAccess.getContainerClassName(), fieldAccess.getValueClassName(), false));
					objectId = fieldAccess.getContainerObjId();
					index = i;
					found = true;
				} else if (statement instanceof MethodInvocation) {
					MethodExecution called = ((MethodInvocation) statement).getCalledMethodExecution();
					if (called.isConstructor() && objectId.equals(called.getThisObjId())) {
						// made here: created by this of the execution, which is followed from here, or by itself where there is none
						boolean hasThis = methodExecution.getThisObjId() != null;
						references.add(new Reference(hasThis ? methodExecution.getThisObjId() : objectId, objectId,
								hasThis ? methodExecution.getThisClassName() : called.getThisClassName(), called.getThisClassName(), true));
						if (!hasThis)
							return references;
						objectId = methodExecution.getThisObjId();
						index = i;
						found = true;
					} else if (objectId.equals(called.getReturnValue())) {
						// returned by the call: followed in the called execution from its end
						addAlias(aliases, AliasType.METHOD_INVOCATION, objectId, methodExecution, statement);
						addAlias(aliases, AliasType.RETURN_VALUE, objectId, called, null);
						methodExecution = called;
						index = called.getStatements().size();
						found = true;
					}
				}
			}
			if (found)
				continue;
			MethodExecution caller = methodExecution.getCallerMethodExecution();
			if (methodExecution.getArguments().contains(objectId)) {
				addAlias(aliases, AliasType.FORMAL_PARAMETER, objectId, methodExecution, null);
				if (caller == null)
					return references;
				index = indexOfCall(caller, methodExecution);
				addAlias(aliases, AliasType.ACTUAL_ARGUMENT, objectId, caller, caller.getStatements().get(index));
			} else if (objectId.equals(methodExecution.getThisObjId())) {
				addAlias(aliases, AliasType.THIS, objectId, methodExecution, null);
				if (methodExecution == coordinator || caller == null)
					return references;
				index = indexOfCall(caller, methodExecution);
				addAlias(aliases, AliasType.RECEIVER, objectId, caller, caller.getStatements().get(index));
			} else {
				return references;
			}
			methodExecution = caller;
		}
	}

	private static void addAlias(List<Alias> aliases, AliasType aliasType, String objectId, MethodExecution methodExecution, Statement statement) {
		for (Alias alias : aliases) {
			if (alias.getAliasType() == aliasType && alias.getObjectId().equals(objectId)
					&& alias.getMethodExecution() == methodExecution && alias.getOccurrencePoint().getStatement() == statement)
				return;
		}
		aliases.add(new Alias(aliasType, objectId, methodExecution, statement));
	}

	private static int indexOfCall(MethodExecution caller, MethodExecution called) {
		ArrayList<Statement> statements = caller.getStatements();
		for (int i = 0; i < statements.size(); i++) {
			if (statements.get(i) instanceof MethodInvocation && ((MethodInvocation) statements.get(i)).getCalledMethodExecution() == called)
				return i;
		}
		return -1;
	}

	/**
	 * When the alias happened: a call's receiver and arguments when the callee is entered, its
	 * result when the callee exits; parameters and this at entry, the returned value at exit.
	 */
	private static long timeOf(Alias alias) {
		Statement statement = alias.getOccurrencePoint().getStatement();
		switch (alias.getAliasType()) {
		case RECEIVER:
		case ACTUAL_ARGUMENT:
			return ((MethodInvocation) statement).getCalledMethodExecution().getEntryTime();
		case METHOD_INVOCATION:
			return ((MethodInvocation) statement).getCalledMethodExecution().getExitTime();
		case RETURN_VALUE:
			return alias.getMethodExecution().getExitTime();
		default:
			return alias.getMethodExecution().getEntryTime();
		}
	}
}
