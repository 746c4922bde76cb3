package org.cydavio.deltaExtractor;

/**
 * The result of one extraction.
 */
public class ExtractedStructure {
	private Delta delta;

	public ExtractedStructure(Delta delta) {
		this.delta = delta;
	}

	public Delta getDelta() {
		return delta;
	}
}
