/*
 * Holds what an object vertex needs: its label, its graph cell, the position it was given at
 * construction, and the vertices of the executions added to it. The executions stay in the order
 * addMethodExecution was called.
 */
package org.cydavio.deltaViewer;

import java.util.ArrayList;
import java.util.List;

/**
 * The vertex of an object, with the vertices of the executions that run on it.
 */
public class VertexObject {
	private String label;
	private Object cell;
	private double initialX;
	private double initialY;
	/**
	 * getMethodExecutions returns this same list, so changes made through it show here, and
	 * addMethodExecution appends without checking, so one vertex can appear twice.
	 */
	private List<VertexMethodExecution> methodExecutions = new ArrayList<>();

	public VertexObject(String label, Object cell, double initialX, double initialY) {
		this.label = label;
		this.cell = cell;
		this.initialX = initialX;
		this.initialY = initialY;
	}

	public String getLabel() {
		return label;
	}

	public Object getCell() {
		return cell;
	}

	public double getInitialX() {
		return initialX;
	}

	public double getInitialY() {
		return initialY;
	}

	public List<VertexMethodExecution> getMethodExecutions() {
		return methodExecutions;
	}

	public void addMethodExecution(VertexMethodExecution vertexMethodExecution) {
		methodExecutions.add(vertexMethodExecution);
	}
}
