package org.cydavio.deltaViewer;

import java.util.ArrayList;
import java.util.List;

import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxICell;

/**
 * The vertex of a method execution, with the objects it holds as locals and as arguments. Its
 * cell gets the position and size given here.
 */
public class VertexMethodExecution {
	private String label;
	private Object cell;
	private List<VertexObject> locals = new ArrayList<>();
	private List<VertexObject> arguments = new ArrayList<>();

	public VertexMethodExecution(String label, Object cell, double x, double y, double width, double height) {
		this.label = label;
		this.cell = cell;
		((mxICell) cell).setGeometry(new mxGeometry(x, y, width, height));
	}

	public String getLabel() {
		return label;
	}

	public Object getCell() {
		return cell;
	}

	public List<VertexObject> getLocals() {
		return locals;
	}

	public List<VertexObject> getArguments() {
		return arguments;
	}
}
