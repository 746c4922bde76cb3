package org.cydavio.deltaViewer;

/**
 * An edge of the viewer: a reference between objects or a call between executions.
 */
public class Edge {
	public enum TypeName {
		Reference, Call
	}

	private String label;
	private TypeName typeName;
	private Object cell;

	public Edge(String label, TypeName typeName, Object cell) {
		this.label = label;
		this.typeName = typeName;
		this.cell = cell;
	}

	public String getLabel() {
		return label;
	}

	public TypeName getTypeName() {
		return typeName;
	}

	public Object getCell() {
		return cell;
	}
}
