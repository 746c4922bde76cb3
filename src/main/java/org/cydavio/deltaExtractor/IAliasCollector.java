package org.cydavio.deltaExtractor;

/**
 * Receives the aliases that DeltaExtractor finds, in the order they happened in the trace.
 */
public interface IAliasCollector {
	public void addAlias(Alias alias);
}
