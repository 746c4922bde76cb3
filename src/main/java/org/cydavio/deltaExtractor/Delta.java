package org.cydavio.deltaExtractor;

import java.util.List;

import org.cydavio.trace.Reference;

/**
 * The references through which the container (src side) and the stored object (dst side) were
 * reached from the coordinator. Each side begins with the reference that ends at its own object.
 */
public class Delta {
	private List<Reference> srcSide;
	private List<Reference> dstSide;

	public Delta(List<Reference> srcSide, List<Reference> dstSide) {
		this.srcSide = srcSide;
		this.dstSide = dstSide;
	}

	public List<Reference> getSrcSide() {
		return srcSide;
	}

	public List<Reference> getDstSide() {
		return dstSide;
	}
}
