package org.cydavio.traceanalyzer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.cydavio.trace.ClassInfo;
import org.cydavio.trace.MethodExecution;
import org.cydavio.trace.ThreadInstance;
import org.cydavio.trace.Trace;
import org.cydavio.trace.TraceJSON;

/**
 * A class for managing method executions in an execution trace specified by a certain marking.
 *
 */
public class MarkedTrace {
	private Trace trace;
	private long markStart = -1;
	private long markEnd = -1;
	private ArrayList<MarkedThread> markedThreads = null;
	private boolean bHighlightUniqueMethods = false;
	private HashSet<String> unmarkedMethodSignatures = null;

	/**
	 * Construct this object for specified trace and perform full marking.
	 */
	public MarkedTrace(String traceFilePath) {
		this.trace = new TraceJSON(traceFilePath);
		// Full marking here ensures markedThreads is set before any getter is used.
		markFull();
	}

	/**
	 * Set the specified trace and perform full marking.
	 */
	public void setTrace(Trace trace) {
		this.trace = trace;
		markFull();
	}

	/**
	 * Return class information for the specified name of class.
	 *
	 * @param className
	 * @return class information
	 */
	public ClassInfo getClassInfo(String className) {
		// Class information is only available from JSON traces; other trace types give null.
		if (trace instanceof TraceJSON) {
			return ((TraceJSON) trace).getClassInfo(className);
		}
		return null;
	}

	/**
	 * Mark the superest-level method executions in the trace based on the execution time of entering and exit.
	 */
	public void markFull() {
		Collection<ThreadInstance> threads = this.trace.getAllThreads().values();
		long start = -1;
		long end = -1;
		for (ThreadInstance thread : threads) {
			ArrayList<MethodExecution> roots = thread.getRoot();
			for (MethodExecution m : roots) {
				// -1 means "not yet set", so the first root always overwrites it; later roots only
				// widen the range.
				if (start == -1 || m.getEntryTime() < start)
					start = m.getEntryTime();
				if (end == -1 || m.getExitTime() > end)
					end = m.getExitTime();
			}
		}
		// Guarantees the marked range is at least one unit wide, e.g. start 100 and end 90 give
		// end 101. With no root executions both stay -1 and are passed on unchanged.
		if (end < start)
			end = start + 1;
		mark(start, end);
	}

	/**
	 * Mark entire method executions in the trace based on the marked execution time.
	 *
	 * @param start    : marked start time for the execution trace
	 * @param end      : marked end time for the execution trace
	 */
	public void mark(long start, long end) {
		this.markStart = start;
		this.markEnd = end;
		// signatures outside the mark depend on the marked range
		this.unmarkedMethodSignatures = null;
		updateMarkedThreads();
	}

	public long getMarkStart() {
		return this.markStart;
	}

	public long getMarkEnd() {
		return this.markEnd;
	}

	/**
	 * Return the marked threads in the trace. Can be invoked after marked execution time is set by 'mark()' method.
	 */
	public ArrayList<MarkedThread> getMarkedThreads() {
		if (this.markedThreads == null)
			updateMarkedThreads();
		return this.markedThreads;
	}

	/*
	 * Obtain the marked corresponding threads, which include MarkedMethodExecutions.
	 */
	private void updateMarkedThreads() {
		MarkedMethodExecutionVisitor visitor = new MarkedMethodExecutionVisitor();
		this.trace.traverseMarkedMethodExecutions(visitor, this.markStart, this.markEnd);
		this.markedThreads = visitor.getMarkedThreads();
	}

	/**
	 * Set if or not the unique method executions are marked in this marked trace
	 */
	public void setHighlightUniqueMethods(boolean bHighlightUniqueMethods) {
		this.bHighlightUniqueMethods = bHighlightUniqueMethods;
		// Enabling starts a search; disabling rebuilds the marked threads, which clears every mark.
		if (bHighlightUniqueMethods) {
			// The signatures are computed once per mark and reused; mark() clears them so a new
			// range recomputes them.
			if (this.unmarkedMethodSignatures == null)
				this.unmarkedMethodSignatures = this.trace.getUnmarkedMethodSignatures(this.markStart, this.markEnd);
			// Reads markedThreads without a null check; the constructor's markFull, or setTrace,
			// has already built them.
			for (int i = 0;i < this.markedThreads.size();i ++) {
				this.markedThreads.get(i).searchUniqueMethodInvocation(this.unmarkedMethodSignatures);
			}
		}
		else
			updateMarkedThreads();
	}

	public boolean isbHighlightUniqueMethods() {
		return this.bHighlightUniqueMethods;
	}

	/**
	 * Return the unique invocations of method executions based on difference of marked method executions and unmarked ones
	 */
	public ArrayList<MarkedMethodExecution> getUniqueMethodExecutions() {
		ArrayList<MarkedMethodExecution> uniqueMethodExecutions = new ArrayList<MarkedMethodExecution>();
		if (this.markedThreads == null)
			updateMarkedThreads();
		// This shares the same cached signatures as setHighlightUniqueMethods, so both see the
		// same unmarked set.
		if (this.unmarkedMethodSignatures == null)
			this.unmarkedMethodSignatures = this.trace.getUnmarkedMethodSignatures(this.markStart, this.markEnd);
		for (int i = 0;i < this.markedThreads.size();i ++) {
			uniqueMethodExecutions.addAll(this.markedThreads.get(i).getUniqueMethodExecutions(this.unmarkedMethodSignatures));
		}
		return uniqueMethodExecutions;
	}
}
