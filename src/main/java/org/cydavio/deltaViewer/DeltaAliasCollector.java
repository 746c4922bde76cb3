package org.cydavio.deltaViewer;

import java.util.ArrayList;
import java.util.List;

import org.cydavio.deltaExtractor.Alias;
import org.cydavio.deltaExtractor.IAliasCollector;

/**
 * Collects the aliases that the extraction reports, in the order they happened, for the animation.
 */
public class DeltaAliasCollector implements IAliasCollector {
	private List<Alias> aliasList = new ArrayList<>();

	@Override
	public void addAlias(Alias alias) {
		aliasList.add(alias);
	}

	public List<Alias> getAliasList() {
		return aliasList;
	}
}
