/*
 * A directed link from one object to another, each given by id and class name, with a flag for
 * creation. DeltaExtractor.follow builds one list of these per side of a delta, each added as it
 * steps from an object back to where it was reached.
 */
package org.cydavio.trace;

/**
 * オブジェクト間の参照
 * A creation reference stands for the creation of the destination object by the source.
 */
public class Reference {
	private String srcObjectId;
	private String dstObjectId;
	private String srcClassName;
	private String dstClassName;
	/**
	 * true for the link follow adds at a constructor call it passes, false for one taken from a
	 * field read.
	 */
	private boolean creation;

	public Reference(String srcObjectId, String dstObjectId, String srcClassName, String dstClassName, boolean creation) {
		this.srcObjectId = srcObjectId;
		this.dstObjectId = dstObjectId;
		this.srcClassName = srcClassName;
		this.dstClassName = dstClassName;
		this.creation = creation;
	}

	public String getSrcObjectId() {
		return srcObjectId;
	}

	public String getDstObjectId() {
		return dstObjectId;
	}

	public String getSrcClassName() {
		return srcClassName;
	}

	public String getDstClassName() {
		return dstClassName;
	}

	public boolean isCreation() {
		return creation;
	}

	@Override
	public String toString() {
		// Ids "1" and "2" with classes "A" and "B" give "A#1->B#2"; the creation flag does not
		// appear.
		return srcClassName + "#" + srcObjectId + "->" + dstClassName + "#" + dstObjectId;
	}
}
