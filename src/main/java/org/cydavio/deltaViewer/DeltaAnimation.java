package org.cydavio.deltaViewer;

import java.awt.Dimension;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxICell;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxPoint;
import com.mxgraph.view.mxGraph;

/**
 * DeltaViewerのアニメーション
 * Each set method prepares an animation, and the matching start method plays it in a few steps on
 * the graph component and returns when it is done. Points are in the coordinates of the cell's
 * parent; the scale of the view turns them into screen pixels.
 */
public class DeltaAnimation {
	private static final int MAX_STEPS = 10;
	private static final double STEP_PIXELS = 8;
	private static final long STEP_MILLIS = 40;

	private mxGraph graph;
	private mxGraphComponent graphComponent;
	private double scale = 1.0;

	private mxICell vertexCell;
	private mxPoint vertexTarget;
	private mxICell resizeCell;
	private Dimension resizeTarget;
	private mxICell reductionEndCell;
	private mxPoint reductionTarget;
	private mxPoint expandSource;
	private mxPoint expandTarget;

	public DeltaAnimation(mxGraph graph, mxGraphComponent graphComponent) {
		this.graph = graph;
		this.graphComponent = graphComponent;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	/**
	 * Moves the cell to the point.
	 */
	public void setVertexAnimation(mxICell cell, mxPoint target) {
		this.vertexCell = cell;
		this.vertexTarget = target;
	}

	public void startVertexAnimation() {
		move(vertexCell.getGeometry(), vertexTarget);
	}

	/**
	 * Resizes the cell, keeping its top left corner.
	 */
	public void setResizeVertexAnimation(mxICell cell, Dimension target) {
		this.resizeCell = cell;
		this.resizeTarget = target;
	}

	public void startResizeVertexAnimation() {
		mxGeometry geometry = resizeCell.getGeometry();
		double width = geometry.getWidth();
		double height = geometry.getHeight();
		double dw = resizeTarget.getWidth() - width;
		double dh = resizeTarget.getHeight() - height;
		int steps = steps(Math.max(Math.abs(dw), Math.abs(dh)));
		for (int i = 1; i <= steps; i++) {
			geometry.setWidth(width + dw * i / steps);
			geometry.setHeight(height + dh * i / steps);
			showStep();
		}
	}

	/**
	 * Moves the end cell of an edge to the point, so that the edge shrinks toward it.
	 */
	public void setReductionEdgeAnimation(mxICell endCell, mxPoint target) {
		this.reductionEndCell = endCell;
		this.reductionTarget = target;
	}

	public void startReductionEdgeAnimation() {
		move(reductionEndCell.getGeometry(), reductionTarget);
	}

	/**
	 * Grows a dashed edge from the source point to the target point; the edge goes once it is grown.
	 */
	public void setExpandEdgeAnimation(mxPoint source, mxPoint target) {
		this.expandSource = source;
		this.expandTarget = target;
	}

	public void startExpandEdgeAnimation() {
		mxCell edge = new mxCell(null, new mxGeometry(), "dashed=1;strokeColor=#008000;endArrow=none");
		edge.setEdge(true);
		edge.getGeometry().setRelative(true);
		edge.getGeometry().setSourcePoint(new mxPoint(expandSource));
		mxPoint end = new mxPoint(expandSource);
		edge.getGeometry().setTargetPoint(end);
		graph.addCell(edge);
		move(end, expandTarget);
		graph.removeCells(new Object[] { edge });
	}

	/**
	 * Moves the point, a cell's geometry or an edge's end, to the target in steps.
	 */
	private void move(mxPoint point, mxPoint target) {
		double x = point.getX();
		double y = point.getY();
		double dx = target.getX() - x;
		double dy = target.getY() - y;
		int steps = steps(Math.hypot(dx, dy));
		for (int i = 1; i <= steps; i++) {
			point.setX(x + dx * i / steps);
			point.setY(y + dy * i / steps);
			showStep();
		}
	}

	/**
	 * About one step every few screen pixels, at most MAX_STEPS.
	 */
	private int steps(double distance) {
		return (int) Math.max(1, Math.min(MAX_STEPS, Math.ceil(distance * scale / STEP_PIXELS)));
	}

	private void showStep() {
		graphComponent.refresh();
		try {
			Thread.sleep(STEP_MILLIS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
