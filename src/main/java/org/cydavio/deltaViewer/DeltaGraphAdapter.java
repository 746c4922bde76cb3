package org.cydavio.deltaViewer;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultEdge;

import com.mxgraph.model.mxICell;
import com.mxgraph.view.mxGraph;

/**
 * The JGraphX graph that DeltaViewer draws on. Cells inserted through insertDeltaVertex and
 * insertDeltaEdge are added to the JGraphT graph as well.
 */
public class DeltaGraphAdapter extends mxGraph {
	private Graph<mxICell, DefaultEdge> graphT;

	public DeltaGraphAdapter(Graph<mxICell, DefaultEdge> graphT) {
		this.graphT = graphT;
	}

	/**
	 * Inserts a vertex without geometry; its owner gives it one later.
	 */
	public Object insertDeltaVertex(Object parent, String id, Object value, String style) {
		return insertDeltaVertex(parent, id, value, 0, 0, 0, 0, style);
	}

	public Object insertDeltaVertex(Object parent, String id, Object value, double x, double y, double width,
			double height, String style) {
		mxICell cell = (mxICell) insertVertex(parent, id, value, x, y, width, height, style);
		graphT.addVertex(cell);
		return cell;
	}

	public Object insertDeltaEdge(Object parent, String id, Object value, Object source, Object target) {
		Object cell = insertEdge(parent, id, value, source, target);
		graphT.addEdge((mxICell) source, (mxICell) target);
		return cell;
	}
}
