/*
 * Turns one extracted delta, the chains of references before and after a field update, into a
 * JGraphX graph in a Swing window, then replays the alias list step by step as animations. init
 * lays out one ellipse vertex per object from the delta's source and destination sides, adds
 * reference edges and scales the view to the window. stepToAnimation walks the aliases in order:
 * it nests method-execution vertices inside object vertices, moves object vertices into those
 * executions as locals or arguments, and removes executions that have returned. makeLastAnimation
 * draws the updated field references and sends the moved objects back to their starting places.
 * Every step reads and writes the shared maps keyed by object id, method execution and edge key,
 * so a viewer must be built with a structure and a collector, then init must run before display or
 * stepToAnimation.
 */
package org.cydavio.deltaViewer;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxICell;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxPoint;
import com.mxgraph.view.mxGraphView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DirectedWeightedPseudograph;
import org.cydavio.deltaExtractor.Alias;
import org.cydavio.deltaExtractor.Delta;
import org.cydavio.deltaExtractor.DeltaExtractor;
import org.cydavio.deltaExtractor.ExtractedStructure;
import org.cydavio.trace.FieldAccess;
import org.cydavio.trace.FieldUpdate;
import org.cydavio.trace.MethodExecution;
import org.cydavio.trace.MethodInvocation;
import org.cydavio.trace.Reference;
import org.cydavio.trace.Statement;
import org.cydavio.trace.TraceJSON;

public class DeltaViewer {
	/**
	 * Static and mutable: setFrameSize changes it for every viewer, and coordinatorPoint reads it
	 * only when an instance is constructed.
	 */
	private static Dimension DEFAULT_SIZE = new Dimension(700, 700); // TODO デフォルトの大きさの設定
	/**
	 * Static, so the title that init builds from the delta is also kept for viewers created later.
	 */
	private static String WINDOW_TITLE = "Delta Viewer";

	// 解析結果の保持
	private ExtractedStructure eStructure;
	private DeltaAliasCollector deltaAliasCollector;
	/**
	 * A private copy of the collector's aliases; an alias's index in this list is its frame number
	 * for stepToAnimation.
	 */
	private List<Alias> aliasList;
	/**
	 * Keyed by trace object id; each entry keeps the vertex cell and the initial position that the
	 * final animation returns the object to.
	 */
	private Map<String, VertexObject> objectToVertexMap = new HashMap<>();
	/**
	 * Insertion order is the order in which execution vertices were created;
	 * makeEdgeMethodExecution links neighbouring entries, and setCellStyles reverses it so that
	 * the newest comes first.
	 */
	private Map<MethodExecution, VertexMethodExecution> methodExecToVertexMap = new LinkedHashMap<>(); // メソッド実行順で保持
	/**
	 * Keys are "Class.field" for delta edges from makeEdgeObject, the full field name for edges
	 * added in the last animation, and the caller's signature for call edges.
	 */
	private Map<String, Edge> edgeMap = new HashMap<>(); // delta用とメソッド実行のエッジ用

	// mxgraph
	private JFrame frame;
	private DeltaGraphAdapter mxgraph;
	private mxICell mxDefaultParent;
	private mxGraphComponent mxgraphComponent;
	/**
	 * Index of the last alias already animated; -1 means no step has run yet.
	 */
	private int curNumFrame = -1;

	// DeltaAnimation用の変数
	private static Dimension VERTEX_OBJECT_SIZE = new Dimension(70, 70);
	private static Dimension VERTEX_METHOD_EXECUTION_SIZE = new Dimension(55, 20);
	/**
	 * With the default 700-wide frame this is (300, 100); init may push x further right.
	 */
	private mxPoint coordinatorPoint = new mxPoint(DEFAULT_SIZE.getWidth() / 2 - 50, 100); // 開始座標
	private DeltaAnimation deltaAnimation;
	/**
	 * Ratio of the component's width to the graph's width; computed in init and shared with the
	 * animation.
	 */
	private double scale = 1.0;

	/**
	 * Builds an empty graph whose cells are also kept in a JGraphT directed pseudograph, plus the
	 * Swing component and animator that every later step draws through.
	 */
	public DeltaViewer() {
		// 親ノードの設定
		this.mxgraph = new DeltaGraphAdapter(new DirectedWeightedPseudograph<mxICell, DefaultEdge>(DefaultEdge.class));
		this.mxDefaultParent = (mxCell) mxgraph.getDefaultParent();
		this.mxgraphComponent = new mxGraphComponent(mxgraph);
		// アニメーションの設定
		this.deltaAnimation = new DeltaAnimation(mxgraph, mxgraphComponent);
	}

	/**
	 * The collector must be the one that extract filled, because its alias list is copied here and
	 * is not read again.
	 */
	public DeltaViewer(ExtractedStructure extractedStructure, DeltaAliasCollector deltaAliasCollector) {
		this();
		// 解析結果の各種設定
		this.eStructure = extractedStructure;
		this.deltaAliasCollector = deltaAliasCollector;
		this.aliasList = new ArrayList<>(deltaAliasCollector.getAliasList());
	}

	/**
	 * Usage: DeltaViewer TRACE_FILE CONTAINER_OBJECT_ID VALUE_OBJECT_ID. Extracts the delta of the
	 * field update that stored the value object into a field of the container object, then plays
	 * it alias by alias, and the last animation once past the last alias.
	 */
	public static void main(String[] args) {
		DeltaAliasCollector deltaAliasCollector = new DeltaAliasCollector();
		// Passing the collector into extract is what fills its alias list; a null result means the
		// trace has no such field update.
		ExtractedStructure extractedStructure = new DeltaExtractor(new TraceJSON(args[0])).extract(args[1], args[2],
				deltaAliasCollector);
		if (extractedStructure == null) {
			System.out.println("ERROR : No field update of " + args[1] + " to " + args[2] + ".");
			return;
		}
		DeltaViewer deltaViewer = new DeltaViewer(extractedStructure, deltaAliasCollector);
		deltaViewer.init();
		deltaViewer.display();
		// The bound is inclusive, so the final pass asks for an index one past the last alias,
		// which stepToAnimation turns into the last animation.
		for (int i = 0; i <= deltaAliasCollector.getAliasList().size(); i++) {
			deltaViewer.stepToAnimation(i);
			deltaViewer.display();
		}
	}

	public void init() {
		if (eStructure != null) {
			// Uses the first reference of each side, so both sides of the delta need at least one
			// entry.
			WINDOW_TITLE = "extract delta of:" + eStructure.getDelta().getSrcSide().get(0).getDstClassName()
					+ "(" + eStructure.getDelta().getSrcSide().get(0).getDstObjectId() + ")"
					+ " -> " + eStructure.getDelta().getDstSide().get(0).getDstClassName()
					+ "(" + eStructure.getDelta().getDstSide().get(0).getDstObjectId() + ")";
		}

		// make window
		this.frame = new JFrame(WINDOW_TITLE);
		frame.setSize(DEFAULT_SIZE);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.add(mxgraphComponent, BorderLayout.CENTER);
		// The frame is shown before the scale is computed because the component's width only takes
		// its laid-out value once the frame is visible.
		frame.setVisible(true);

		// ノードの初期開始位置の設定
		while (coordinatorPoint.getX() - (150 * eStructure.getDelta().getDstSide().size()) < 0) {
			// Each pass moves the start 150 to the right until the destination-side vertices,
			// placed 150 per step to the left, stay at x >= 0; for example, 3 destination
			// references and x = 300 give 300 - 450 < 0, so x becomes 450 and 450 - 450 = 0 ends
			// the loop. eStructure must be set by this point.
			coordinatorPoint.setX(coordinatorPoint.getX() + 150);
		}

		// 各種グラフ関係の初期設定
		// ノードの設定
		makeVertexObject();

		// エッジの設定
		makeEdgeObject();

		// componentの拡大
		// TODO グラフが縦長になってしまうのに対応する
		mxGraphView view = mxgraphComponent.getGraph().getView(); // graphの見え方を決定するインスタンス
		int componentWidth = mxgraphComponent.getWidth();
		int viewWidth = (int) view.getGraphBounds().getWidth();
		// For example, a 684-pixel component and a 600-unit graph give 1.14; the animator gets the
		// same value so that its target points line up with the scaled view.
		scale = (double) componentWidth / viewWidth;
		view.setScale(scale); // スケーリング
		this.deltaAnimation.setScale(scale);
		System.out.println(componentWidth + ", " + viewWidth + ", " + scale);
	}

	/**
	 * Restyles every cell on each call because steps add and remove cells, then blocks the calling
	 * thread for one second so that each step stays on screen.
	 */
	public void display() {
		// ノードとノードの色を設定し、表示させる
		// TODO 色設定は色んなアクセス状況を考えた後に行う
		setCellStyles();
		mxgraphComponent.refresh();

		// displayされるのを見るためのwait
		try {
			// Runs on the caller's thread, which in main is the thread driving the whole sequence;
			// an interrupt is printed and the step goes on.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setExtractedStructure(ExtractedStructure extractedStructure) {
		this.eStructure = extractedStructure;
	}

	public void setDeltaAliasCollector(DeltaAliasCollector deltaAliasCollector) {
		this.deltaAliasCollector = deltaAliasCollector;
		this.aliasList = new ArrayList<>(deltaAliasCollector.getAliasList());
	}

	/**
	 * Changes the shared static size; it affects the window only if called before init, and it
	 * does not move coordinatorPoint.
	 */
	public void setFrameSize(int width, int height) {
		DEFAULT_SIZE.setSize(width, height);
	}

	/**
	 * Must be called before init, because makeVertexObject reads the point when it lays out the
	 * vertices.
	 */
	public void setCoordinatorPoint(double x, double y) {
		this.coordinatorPoint.setX(x);
		this.coordinatorPoint.setY(y);
	}

	/**
	 * Sorts the current cells into groups and applies style keys per group through the graph,
	 * which keeps keys that other code set on the cells, such as edge ports.
	 */
	private void setCellStyles() {
		// セルの分類
		List<Object> vertexObject = new ArrayList<Object>();
		List<Object> alignMiddleVertex = new ArrayList<Object>();
		List<Object> alignTopVertex = new ArrayList<Object>();
		List<Object> edgeObject = new ArrayList<Object>();
		List<Object> edgeMethodExec = new ArrayList<Object>();
		List<Object> roundEdge = new ArrayList<Object>();

		for (VertexObject vertex : this.objectToVertexMap.values()) {
			vertexObject.add(vertex.getCell());
			// An object with nested executions gets its label at the top, so the label does not
			// sit under the execution boxes; an empty object keeps it centred.
			switch (vertex.getMethodExecutions().size()) {
			case 0:
				alignMiddleVertex.add(vertex.getCell());
				break;
			default:
				alignTopVertex.add(vertex.getCell());
				break;
			}
		}
		List<VertexMethodExecution> vertexMethodExecList = new ArrayList<>(methodExecToVertexMap.values());
		// After reversing, index 0 is the most recently created execution; only the five newest
		// get one of the fixed fills below, and older ones keep the style they already had.
		Collections.reverse(vertexMethodExecList);
		for (int i = 0; i < vertexMethodExecList.size(); i++) {
			switch (i) {
			// setStyle replaces the whole style string, dropping the white fill given at creation.
			case 0:
				((mxICell) vertexMethodExecList.get(i).getCell()).setStyle("fillColor=#ff7fbf");
				break;
			case 1:
				((mxICell) vertexMethodExecList.get(i).getCell()).setStyle("fillColor=#ff99cc");
				break;
			case 2:
				((mxICell) vertexMethodExecList.get(i).getCell()).setStyle("fillColor=#ffb2d8");
				break;
			case 3:
				((mxICell) vertexMethodExecList.get(i).getCell()).setStyle("fillColor=#ffcce5");
				break;
			case 4:
				((mxICell) vertexMethodExecList.get(i).getCell()).setStyle("fillColor=#ffe0ef");
				break;
			}
		}
		for (Edge edge : this.edgeMap.values()) {
			roundEdge.add(edge.getCell());
			// Every edge is rounded; reference edges additionally get top-to-bottom routing and
			// call edges a dashed stroke of their own colour.
			switch (edge.getTypeName()) {
			case Reference:
				edgeObject.add(edge.getCell());
				break;
			case Call:
				edgeMethodExec.add(edge.getCell());
				break;
			}

		}

		// スタイルの設定
		mxgraph.setCellStyles(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_ELLIPSE,
				vertexObject.toArray(new Object[vertexObject.size()]));
		mxgraph.setCellStyles(mxConstants.STYLE_PERIMETER, mxConstants.PERIMETER_ELLIPSE,
				vertexObject.toArray(new Object[vertexObject.size()]));
		mxgraph.setCellStyleFlags(mxConstants.STYLE_FONTSTYLE, mxConstants.FONT_UNDERLINE, true,
				vertexObject.toArray(new Object[vertexObject.size()]));

		mxgraph.setCellStyles(mxConstants.STYLE_VERTICAL_ALIGN, mxConstants.ALIGN_MIDDLE,
				alignMiddleVertex.toArray(new Object[alignMiddleVertex.size()]));
		mxgraph.setCellStyles(mxConstants.STYLE_VERTICAL_ALIGN, mxConstants.ALIGN_TOP,
				alignTopVertex.toArray(new Object[alignTopVertex.size()]));

		mxgraph.setCellStyles(mxConstants.STYLE_EDGE, mxConstants.EDGESTYLE_TOPTOBOTTOM,
				edgeObject.toArray(new Object[edgeObject.size()]));

		mxgraph.setCellStyleFlags(mxConstants.STYLE_ROUNDED, 1, true,
				roundEdge.toArray(new Object[roundEdge.size()]));

		mxgraph.setCellStyles(mxConstants.STYLE_VERTICAL_ALIGN, mxConstants.ALIGN_TOP,
				roundEdge.toArray(new Object[roundEdge.size()]));
		mxgraph.setCellStyles(mxConstants.STYLE_VERTICAL_LABEL_POSITION, mxConstants.ALIGN_BOTTOM,
				roundEdge.toArray(new Object[roundEdge.size()]));

		mxgraph.setCellStyles(mxConstants.STYLE_STROKECOLOR, "#008000",
				edgeMethodExec.toArray(new Object[edgeMethodExec.size()]));
		mxgraph.setCellStyleFlags(mxConstants.STYLE_DASHED, 1, true,
				edgeMethodExec.toArray(new Object[edgeMethodExec.size()]));
	}

	/**
	 * Returns -1 for an unknown id; otherwise the x is relative to the cell's parent, not
	 * absolute.
	 */
	private double getXForCell(String id) {
		double res = -1;
		if (objectToVertexMap.containsKey(id)) {
			Object cell = objectToVertexMap.get(id).getCell();
			res = mxgraph.getCellGeometry(cell).getX();
		}
		return res;
	}

	private double getYForCell(String id) {
		double res = -1;
		if (objectToVertexMap.containsKey(id)) {
			Object cell = objectToVertexMap.get(id).getCell();
			res = mxgraph.getCellGeometry(cell).getY();
		}
		return res;
	}

	/**
	 * Walks up while the parent has a value; the default parent carries no value, so the result is
	 * the ancestor that sits directly on the top level.
	 */
	private mxICell getRootParentCell(Object object) {
		mxICell cell = (mxICell) object;
		if (cell.getParent().getValue() == null) {
			return cell;
		}
		return getRootParentCell(cell.getParent());
	}

	// TODO ネストが深くなるとおかしくなるかも
	private Point getAbsolutePointforCell(Object object) {
		mxICell cell = (mxICell) object;
		// Geometry is relative to the parent, so the absolute point is the sum of the points up
		// the chain; for example, an execution at (7, 35) inside an object at (300, 100) is at
		// (307, 135).
		Point p1 = cell.getGeometry().getPoint();
		if (cell.getParent().getValue() == null) {
			return p1;
		}
		Point p2 = getAbsolutePointforCell(cell.getParent());
		return new Point((int) (p1.getX() + p2.getX()), (int) (p1.getY() + p2.getY()));
	}

	/**
	 * An alias that is not in the list gives index -1, which the int overload reports as a missing
	 * alias.
	 */
	public void stepToAnimation(Alias alias) {
		try {
			stepToAnimation(aliasList.indexOf(alias));
		} catch (IndexOutOfBoundsException e) {
			stepToAnimation(-1); // TODO エラー処理
		}
	}

	/**
	 * Plays every alias from curNumFrame + 1 through numFrame inclusive, then records numFrame as
	 * the current frame; curNumFrame starts at -1, so the first step begins at alias 0. An index
	 * past the end, or starting past the end, throws and falls into the final animation instead.
	 */
	public void stepToAnimation(int numFrame) {
		try {
			Alias alias = aliasList.get(numFrame);
			// Plays from the alias after the current frame up to the target; for example,
			// curNumFrame 2 and numFrame 5 replay aliases 3, 4 and 5. A target at or below the
			// current frame plays nothing but still sets curNumFrame.
			makeAnimation(aliasList.get(curNumFrame + 1), alias);
			curNumFrame = aliasList.indexOf(alias);
		} catch (IndexOutOfBoundsException e1) {
			if (numFrame == -1) {
				System.out.println("ERROR : Not exist alias.");
				// TODO エラー処理
			} else {
				System.out.println("\r\nLast Animation.");
				// Needs a non-empty alias list; the final animation always works on the last
				// alias.
				makeLastAnimation(aliasList.get(aliasList.size() - 1));
			}
		}
	}

	private void makeAnimation(Alias fromAlias, Alias toAlias) {
		// Bounds come from indexOf, the first equal alias in the list, and both ends are included.
		for (int i = aliasList.indexOf(fromAlias); i <= aliasList.indexOf(toAlias); i++) {
			Alias alias = aliasList.get(i);
			System.out.println("\r\n" + alias.getObjectId() + ", " + alias.getMethodSignature() + " l."
					+ alias.getLineNo() + " : " + alias.getAliasType().toString());
			switch (alias.getAliasType()) {
			case FORMAL_PARAMETER:
				// A formal parameter moves the object into the callee execution's argument column.
				moveObjectVertex(alias);
				break;
			case THIS:
				// THIS creates a method-execution vertex only while curNumFrame is still -1, that
				// is, during the first step.
				if (curNumFrame == -1) {
					makeVertexMethodExecution(alias);
				}
				break;
			case METHOD_INVOCATION:
				// The invoked method has returned: its execution vertex is removed first, then the
				// object moves into the caller's locals.
				removeVertexMethodExecution(alias);
				moveObjectVertex(alias);
				break;
			case ACTUAL_ARGUMENT:
				moveObjectVertex(alias);
				break;
			case RECEIVER:
				// The occurrence of a receiver alias must be a method invocation; the called
				// execution's vertex is nested in the receiver object and is created once.
				MethodExecution calledMethodExec = ((MethodInvocation) alias.getOccurrencePoint().getStatement())
						.getCalledMethodExecution();
				if (!methodExecToVertexMap.containsKey(calledMethodExec)) {
					makeVertexMethodExecution(alias, calledMethodExec.getSignature(), calledMethodExec);
				}
				break;
			case RETURN_VALUE:
				// A returned object becomes a local of the alias's execution.
				moveObjectVertex(alias);
				break;
			default:
				break;
			}
		}
	}

	private void makeLastAnimation(Alias alias) {
		// 削除対象のdeltaを削除
		mxgraph.getModel().beginUpdate();
		// First phase: for each field update in the last alias's execution, draw the new reference
		// edge and send the value object back to its initial place.
		try {

			for (Statement statement : alias.getMethodExecution().getStatements()) {
				if (!(statement instanceof FieldUpdate)) {
					continue;
				}

				FieldUpdate fieldUpdateStatement = (FieldUpdate) statement;

				// フィールド名の整形とエッジの始点と終点をセット
				String[] fieldNames = formatFieldName(fieldUpdateStatement.getFieldName());
				// Takes the segment after the last dot of the field name.
				String fieldName = fieldNames[1];
				// Both the container and the value object need vertices from makeVertexObject, or
				// the lookups below return null.
				String sourceObjectId = fieldUpdateStatement.getContainerObjId();
				String targetObjectId = fieldUpdateStatement.getValueObjId();

				mxICell sourceCell = (mxICell) objectToVertexMap.get(sourceObjectId).getCell();
				mxICell targetCell = (mxICell) objectToVertexMap.get(targetObjectId).getCell();

				// Taken before reparenting, while the cell is still nested, so that the on-screen
				// position is known in absolute terms.
				Point absolutePointTargetCell = getAbsolutePointforCell(targetCell);

				// 始点のオブジェクトと終点のオブジェクトにつながるエッジの作成
				Object edge = mxgraph.insertDeltaEdge(mxDefaultParent, fieldUpdateStatement.getFieldName(), fieldName,
						objectToVertexMap.get(sourceObjectId).getCell(),
						objectToVertexMap.get(targetObjectId).getCell());
				// Keyed by the full dotted field name, unlike the "Class.field" keys from
				// makeEdgeObject.
				edgeMap.put(fieldUpdateStatement.getFieldName(), new Edge(fieldName, Edge.TypeName.Reference, edge));

				System.out.println("last" + objectToVertexMap.get(targetObjectId).getInitialX() + ", "
						+ objectToVertexMap.get(targetObjectId).getInitialY());

				// Animation
				System.out.println(targetCell.getParent());
				// Moving the cell to the default parent at its absolute point lets the animation
				// run in top-level coordinates without a visible jump.
				targetCell.getParent().remove(targetCell);
				targetCell.setParent(mxDefaultParent);
				targetCell.getGeometry().setX(absolutePointTargetCell.getX());
				targetCell.getGeometry().setY(absolutePointTargetCell.getY());

				deltaAnimation.setVertexAnimation(targetCell,
						new mxPoint(objectToVertexMap.get(targetObjectId).getInitialX(),
								objectToVertexMap.get(targetObjectId).getInitialY()));
				deltaAnimation.startVertexAnimation();

				System.out.println(targetCell.getParent());
				// Sets the final position explicitly so that the model matches the animation's end
				// point.
				targetCell.getGeometry().setX(objectToVertexMap.get(targetObjectId).getInitialX());
				targetCell.getGeometry().setY(objectToVertexMap.get(targetObjectId).getInitialY());

				// Removes the last alias's execution vertex and its call edge from the caller; the
				// caller must still have a vertex, and a second field update finds nothing left to
				// remove.
				removeCalledVertexMethodExecution(objectToVertexMap.get(sourceObjectId),
						alias.getMethodExecution().getCallerMethodExecution(),
						alias.getMethodExecution());

				updateVertexObjectSize();

				display();
			}
		} finally {
			mxgraph.getModel().endUpdate();
		}

		// 実行の終わったMethodExecutionを削除
		mxgraph.getModel().beginUpdate();
		try {
			// Taken after the first phase, so the execution removed there is not in the snapshot;
			// reversed, the newest execution comes first.
			List<MethodExecution> methodExecList = new ArrayList<>(methodExecToVertexMap.keySet());
			Collections.reverse(methodExecList);
			// Stops before the last entry, so the oldest execution, the one created for THIS on
			// the first step, is never removed here.
			for (int i = 0; i < methodExecList.size() - 1; i++) {
				// The snapshot stays fixed while executions are removed from the map, so the loop
				// index is unaffected.
				String objectId = methodExecList.get(i).getThisObjId();
				VertexObject sourceVertexObject = objectToVertexMap.get(objectId);
				MethodExecution methodExec = methodExecList.get(i);
				// Only the first method invocation of each execution is handled, because of the
				// break; an execution with no invocation is left in place.
				for (Statement statement : methodExec.getStatements()) {
					if (!(statement instanceof MethodInvocation)) {
						continue;
					}
					MethodExecution calledMethodExec = ((MethodInvocation) statement).getCalledMethodExecution();
					String calledObjectId = calledMethodExec.getThisObjId();
					mxICell calledCell = (mxICell) objectToVertexMap.get(calledObjectId).getCell();
					Point absolutePointCalledCell = getAbsolutePointforCell(calledCell);
					System.out.println(objectId + ", " + methodExec.getSignature());
					// The called object returns to its start only if this execution holds it as an
					// argument or a local.
					if (methodExecToVertexMap.get(methodExec).getArguments()
							.contains(objectToVertexMap.get(calledObjectId))
							|| methodExecToVertexMap.get(methodExec).getLocals()
									.contains(objectToVertexMap.get(calledObjectId))) {

						calledCell.getParent().remove(calledCell);
						calledCell.setParent(mxDefaultParent);
						calledCell.getGeometry().setX(absolutePointCalledCell.getX());
						calledCell.getGeometry().setY(absolutePointCalledCell.getY());

						// 戻り値用のAnimation
						deltaAnimation.setVertexAnimation(calledCell,
								new mxPoint(objectToVertexMap.get(calledObjectId).getInitialX(),
										objectToVertexMap.get(calledObjectId).getInitialY()));
						deltaAnimation.startVertexAnimation();
					}

					// Removes this execution's own vertex, with the edge from its caller,
					// animating the edge as it shrinks.
					removeCalledVertexMethodExecution(sourceVertexObject, methodExec.getCallerMethodExecution(),
							methodExec);

					updateVertexObjectSize();

					display();
					break;
				}
			}
		} finally {
			mxgraph.getModel().endUpdate();
		}
	}

	/**
	 * Places object vertices on two diagonals from coordinatorPoint and records each vertex's
	 * starting position for the final animation.
	 */
	private void makeVertexObject() {
		double xCor = coordinatorPoint.getX();
		double yCor = coordinatorPoint.getY();
		double spacing = 150.0;

		mxgraph.getModel().beginUpdate();
		try {
			Delta delta = eStructure.getDelta();

			int srcSideSize = delta.getSrcSide().size();
			// Walks the source side from last to first; k = srcSideSize - 1 - i puts the source at
			// (x + 150k, y + 150k) and the destination one step further down-right. For example,
			// with 2 references and start (300, 100): i = 1 puts vertices at (300, 100) and (450,
			// 250); i = 0 finds (450, 250) already placed and adds (600, 400).
			for (int i = srcSideSize - 1; i >= 0; i--) {
				Reference ref = delta.getSrcSide().get(i);
				// A creation reference from an object to itself has no separate endpoint to draw.
				if (ref.isCreation() && ref.getSrcObjectId().equals(ref.getDstObjectId())) {
					continue;
				}

				// 始点の設定
				if (!objectToVertexMap.containsKey(ref.getSrcObjectId())) {
					// Objects shared along the chain are placed once, at their first occurrence.
					Object vertex = mxgraph.insertDeltaVertex(mxDefaultParent, ref.getSrcClassName(),
							ref.getSrcClassName(), xCor + (spacing * (srcSideSize - 1 - i)),
							yCor + (spacing * (srcSideSize - 1 - i)), VERTEX_OBJECT_SIZE.getWidth(),
							VERTEX_OBJECT_SIZE.getHeight(), "fillColor=white");
					objectToVertexMap.put(ref.getSrcObjectId(),
							new VertexObject(ref.getSrcClassName(), vertex, xCor + (spacing * (srcSideSize - 1 - i)),
									yCor + (spacing * (srcSideSize - 1 - i))));
				}
				// 終点の設定
				if (!objectToVertexMap.containsKey(ref.getDstObjectId())) {
					Object vertex = mxgraph.insertDeltaVertex(mxDefaultParent, ref.getDstClassName(),
							ref.getDstClassName(), xCor + (spacing * (srcSideSize - i)),
							yCor + (spacing * (srcSideSize - i)), VERTEX_OBJECT_SIZE.getWidth(),
							VERTEX_OBJECT_SIZE.getHeight(), "fillColor=white");
					objectToVertexMap.put(ref.getDstObjectId(),
							new VertexObject(ref.getDstClassName(), vertex, xCor + (spacing * (srcSideSize - i)),
									yCor + (spacing * (srcSideSize - i))));
				}
			}

			int dstSideSize = delta.getDstSide().size();
			// The destination side goes down-left: the reference at index i sits at (x - 150(n -
			// i), y + 150(n - i)), so with n = 1 and x = 300 it lands at (150, 250). Source
			// vertices for this side are not created here.
			for (int i = dstSideSize - 1; i >= 0; i--) {
				Reference ref = delta.getDstSide().get(i);
				if (ref.isCreation() && ref.getSrcObjectId().equals(ref.getDstObjectId())) {
					continue;
				}

				// 終点の設定
				Object vertex = mxgraph.insertDeltaVertex(mxDefaultParent, ref.getDstClassName(), ref.getDstClassName(),
						xCor - (spacing * (dstSideSize - i)), yCor + (spacing * (dstSideSize - i)),
						VERTEX_OBJECT_SIZE.getWidth(), VERTEX_OBJECT_SIZE.getHeight(), "fillColor=white");
				// Inserted without checking the map, so an id already placed gets a new vertex and
				// its entry now points to this one.
				objectToVertexMap.put(ref.getDstObjectId(),
						new VertexObject(ref.getDstClassName(), vertex, xCor - (spacing * (dstSideSize - i)),
								yCor + (spacing * (dstSideSize - i))));
			}
		} finally {
			mxgraph.getModel().endUpdate();
		}
	}

	/**
	 * Finds the object and the execution vertex of the alias's own execution, moves the object,
	 * then resizes every object to fit its new children.
	 */
	private void moveObjectVertex(Alias alias) {
		VertexObject sourceVertexObject = objectToVertexMap.get(alias.getObjectId());
		VertexMethodExecution targetVertexMethodExec = methodExecToVertexMap.get(alias.getMethodExecution());

		moveObjectVertex(alias, sourceVertexObject, targetVertexMethodExec);
		updateVertexObjectSize();
	}

	private void moveObjectVertex(Alias alias, VertexObject sourceVertexObject,
			VertexMethodExecution targetVertexMethodExec) {
		MethodExecution methodExec = alias.getMethodExecution();

		// Return values and method invocations place the object as a local, formal parameters and
		// actual arguments as arguments; other alias types do not move anything.
		if (alias.getAliasType().equals(Alias.AliasType.RETURN_VALUE)
				|| alias.getAliasType().equals(Alias.AliasType.METHOD_INVOCATION)) {
			moveLocalObjectVertex(methodExec, sourceVertexObject, targetVertexMethodExec);
		} else if (alias.getAliasType().equals(Alias.AliasType.FORMAL_PARAMETER)) {
			moveArgumentObjectVertex(methodExec, sourceVertexObject, targetVertexMethodExec);
		} else if (alias.getAliasType().equals(Alias.AliasType.ACTUAL_ARGUMENT)) {
			moveActualArgumentObjectVertex(methodExec, sourceVertexObject, targetVertexMethodExec);
		}
	}

	/**
	 * The first argument is the alias's execution; its caller's locals and arguments lose the
	 * object before the object joins the target.
	 */
	private void moveLocalObjectVertex(MethodExecution callerMethodExec, VertexObject sourceVertexObject,
			VertexMethodExecution targetVertexMethodExec) {

		// MethodExecutionのLocalのリストから解除する
		mxICell sourceCell = (mxICell) sourceVertexObject.getCell();
		mxICell targetCell = (mxICell) targetVertexMethodExec.getCell();

		// Only a caller that has its own vertex is updated; otherwise the object stays listed
		// nowhere else.
		MethodExecution callercallerMethodExec = callerMethodExec.getCallerMethodExecution();

		if (methodExecToVertexMap.containsKey(callercallerMethodExec)
				&& methodExecToVertexMap.get(callercallerMethodExec).getLocals().contains(sourceVertexObject)) {
			methodExecToVertexMap.get(callercallerMethodExec).getLocals().remove(sourceVertexObject);
			System.out.println(methodExecToVertexMap.get(callercallerMethodExec).getLabel() + " :removeLocal: "
					+ sourceVertexObject.getLabel());
		}
		if (methodExecToVertexMap.containsKey(callercallerMethodExec)
				&& methodExecToVertexMap.get(callercallerMethodExec).getArguments().contains(sourceVertexObject)) {
			methodExecToVertexMap.get(callercallerMethodExec).getArguments().remove(sourceVertexObject);
			System.out.println(methodExecToVertexMap.get(callercallerMethodExec).getLabel() + " :removeArgument: "
					+ sourceVertexObject.getLabel());
		}

		mxgraph.getModel().beginUpdate();
		try {
			// Locals stack from row 1 downward, one object height per row.
			int row = targetVertexMethodExec.getLocals().size() + 1;

			double sourceX = sourceCell.getGeometry().getX();
			double sourceY = sourceCell.getGeometry().getY();

			System.out.println(row);

			// A nested cell has relative coordinates, so they are converted to absolute before it
			// is detached.
			if (!(sourceCell.getParent().getValue() == null)) {
				// 座標を移し替える
				Point absolutePointSourceCell = getAbsolutePointforCell(sourceCell);
				sourceX = absolutePointSourceCell.getX();
				sourceY = absolutePointSourceCell.getY();

				sourceCell.getParent().remove(sourceCell);
			}

			// The object goes under the cell that holds the execution, that is, the owning object
			// vertex, not under the execution box itself.
			sourceCell.setParent(targetCell.getParent());
			targetCell.getParent().insert(sourceCell);

			Point absolutePointTargetCell = getAbsolutePointforCell(sourceCell.getParent());

			// Re-expresses the absolute position relative to the new parent, so that the cell does
			// not move when reparented.
			sourceCell.getGeometry().setX(sourceX - absolutePointTargetCell.getX());
			sourceCell.getGeometry().setY(sourceY - absolutePointTargetCell.getY());

			double sourceWidth = sourceCell.getGeometry().getWidth();
			double sourceHeight = sourceCell.getGeometry().getHeight();
			// For a 70-unit object, 70 - 70 * 1.414 * 0.1 = 60.1, so the object's right and bottom
			// edges overlap the execution's corner by about 10 units.
			double overlapWidth = sourceWidth - ((sourceWidth * Math.sqrt(2)) * 0.1);
			double overlapHeight = sourceHeight - ((sourceHeight * Math.sqrt(2)) * 0.1);
			// The target is relative to the owning object: for an execution at (7, 35) and row 1
			// this is (-53.1, 44.9).
			deltaAnimation.setVertexAnimation(sourceCell, // この時、まだParentはtargetCellになっていない
					new mxPoint(targetCell.getGeometry().getX() - overlapWidth,
							(targetCell.getGeometry().getY() - overlapHeight) + (sourceHeight * row)));
			deltaAnimation.startVertexAnimation();

			sourceCell.setParent(targetCell.getParent()); // animationが終わった後に、Parentをセットする
			targetCell.getParent().insert(sourceCell);

			// Set again after the animation so that the geometry ends exactly on the computed
			// slot.
			sourceCell.getGeometry().setX(targetCell.getGeometry().getX() - overlapWidth);
			sourceCell.getGeometry().setY((targetCell.getGeometry().getY() - overlapHeight) + (sourceHeight * row));

			targetVertexMethodExec.getLocals().add(sourceVertexObject);
			System.out.println(targetVertexMethodExec.getLabel() + " :Local: " + sourceVertexObject.getLabel());
		} finally {
			mxgraph.getModel().endUpdate();
		}
	}

	/**
	 * Same move as for locals, except that rows start at 0 and the new position comes from the
	 * parent's own geometry.
	 */
	private void moveArgumentObjectVertex(MethodExecution methodExec, VertexObject sourceVertexObject,
			VertexMethodExecution targetVertexMethodExec) {
		mxICell sourceCell = (mxICell) sourceVertexObject.getCell();
		mxICell targetCell = (mxICell) targetVertexMethodExec.getCell();

		// Deltaの受け渡しを行っているので、MethodExecutionのcallerMethodExecutionのlocalsとargumentsのリストから解除する
		MethodExecution callerMethodExecution = methodExec.getCallerMethodExecution();
		if (methodExecToVertexMap.containsKey(callerMethodExecution)
				&& methodExecToVertexMap.get(callerMethodExecution).getLocals().contains(sourceVertexObject)) {
			methodExecToVertexMap.get(callerMethodExecution).getLocals().remove(sourceVertexObject);
			System.out.println(methodExecToVertexMap.get(callerMethodExecution).getLabel() + " :removeLocal: "
					+ sourceVertexObject.getLabel());
		}
		if (methodExecToVertexMap.containsKey(callerMethodExecution)
				&& methodExecToVertexMap.get(callerMethodExecution).getArguments().contains(sourceVertexObject)) {
			methodExecToVertexMap.get(callerMethodExecution).getArguments().remove(sourceVertexObject);
			System.out.println(methodExecToVertexMap.get(callerMethodExecution).getLabel() + " :removeArgument: "
					+ sourceVertexObject.getLabel());
		}

		mxgraph.getModel().beginUpdate();
		try {
			// Arguments are stacked from row 0, so the first argument sits one row above where the
			// first local would go.
			int row = targetVertexMethodExec.getArguments().size();

			double sourceX = sourceCell.getGeometry().getX();
			double sourceY = sourceCell.getGeometry().getY();

			System.out.println(row);

			if (!(sourceCell.getParent().getValue() == null)) {
				// 座標を移し替える
				Point absolutePointSourceCell = getAbsolutePointforCell(sourceCell);
				sourceX = absolutePointSourceCell.getX();
				sourceY = absolutePointSourceCell.getY();

				sourceCell.getParent().remove(sourceCell);
			}

			sourceCell.setParent(targetCell.getParent());
			targetCell.getParent().insert(sourceCell);

			// Subtracts the parent's own x and y, which equal its absolute position only when that
			// parent sits on the top level.
			sourceCell.getGeometry().setX(sourceX - sourceCell.getParent().getGeometry().getX());
			sourceCell.getGeometry().setY(sourceY - sourceCell.getParent().getGeometry().getY());

			double sourceWidth = sourceCell.getGeometry().getWidth();
			double sourceHeight = sourceCell.getGeometry().getHeight();
			double overlapWidth = sourceWidth - ((sourceWidth * Math.sqrt(2)) * 0.1);
			double overlapHeight = sourceHeight - ((sourceHeight * Math.sqrt(2)) * 0.1);
			deltaAnimation.setVertexAnimation(sourceCell,
					new mxPoint(targetCell.getGeometry().getX() - overlapWidth,
							(targetCell.getGeometry().getY() - overlapHeight) + (sourceHeight * row)));
			deltaAnimation.startVertexAnimation();

			sourceCell.getGeometry().setX(targetCell.getGeometry().getX() - overlapWidth);
			sourceCell.getGeometry().setY((targetCell.getGeometry().getY() - overlapHeight) + (sourceHeight * row));

			targetVertexMethodExec.getArguments().add(sourceVertexObject);
			System.out.println(targetVertexMethodExec.getLabel() + " :Argument: " + sourceVertexObject.getLabel());
		} finally {
			mxgraph.getModel().endUpdate();
		}
	}

	/**
	 * Same as moveArgumentObjectVertex, except that row 0 is raised to 1.
	 */
	private void moveActualArgumentObjectVertex(MethodExecution methodExec, VertexObject sourceVertexObject,
			VertexMethodExecution targetVertexMethodExec) {
		mxICell sourceCell = (mxICell) sourceVertexObject.getCell();
		mxICell targetCell = (mxICell) targetVertexMethodExec.getCell();

		// Deltaの受け渡しを行っているので、MethodExecutionのcallerMethodExecutionのlocalsとargumentsのリストから解除する
		MethodExecution callerMethodExecution = methodExec.getCallerMethodExecution();
		if (methodExecToVertexMap.containsKey(callerMethodExecution)
				&& methodExecToVertexMap.get(callerMethodExecution).getLocals().contains(sourceVertexObject)) {
			methodExecToVertexMap.get(callerMethodExecution).getLocals().remove(sourceVertexObject);
			System.out.println(methodExecToVertexMap.get(callerMethodExecution).getLabel() + " :removeLocal: "
					+ sourceVertexObject.getLabel());
		}
		if (methodExecToVertexMap.containsKey(callerMethodExecution)
				&& methodExecToVertexMap.get(callerMethodExecution).getArguments().contains(sourceVertexObject)) {
			methodExecToVertexMap.get(callerMethodExecution).getArguments().remove(sourceVertexObject);
			System.out.println(methodExecToVertexMap.get(callerMethodExecution).getLabel() + " :removeArgument: "
					+ sourceVertexObject.getLabel());
		}

		mxgraph.getModel().beginUpdate();
		try {
			int row = targetVertexMethodExec.getArguments().size();

			double sourceX = sourceCell.getGeometry().getX();
			double sourceY = sourceCell.getGeometry().getY();

			System.out.println(row);

			// With no arguments yet the row is raised to 1, and with one argument it is also 1, so
			// those two cases share a slot.
			if (row == 0) {
				row = 1;
			}

			if (!(sourceCell.getParent().getValue() == null)) {
				// 座標を移し替える
				Point absolutePointSourceCell = getAbsolutePointforCell(sourceCell);
				sourceX = absolutePointSourceCell.getX();
				sourceY = absolutePointSourceCell.getY();

				sourceCell.getParent().remove(sourceCell);
			}

			sourceCell.setParent(targetCell.getParent());
			targetCell.getParent().insert(sourceCell);

			sourceCell.getGeometry().setX(sourceX - sourceCell.getParent().getGeometry().getX());
			sourceCell.getGeometry().setY(sourceY - sourceCell.getParent().getGeometry().getY());

			double sourceWidth = sourceCell.getGeometry().getWidth();
			double sourceHeight = sourceCell.getGeometry().getHeight();
			double overlapWidth = sourceWidth - ((sourceWidth * Math.sqrt(2)) * 0.1);
			double overlapHeight = sourceHeight - ((sourceHeight * Math.sqrt(2)) * 0.1);
			deltaAnimation.setVertexAnimation(sourceCell,
					new mxPoint(targetCell.getGeometry().getX() - overlapWidth,
							(targetCell.getGeometry().getY() - overlapHeight) + (sourceHeight * row)));
			deltaAnimation.startVertexAnimation();

			sourceCell.getGeometry().setX(targetCell.getGeometry().getX() - overlapWidth);
			sourceCell.getGeometry().setY((targetCell.getGeometry().getY() - overlapHeight) + (sourceHeight * row));

			targetVertexMethodExec.getArguments().add(sourceVertexObject);
			System.out.println(targetVertexMethodExec.getLabel() + " :Argument: " + sourceVertexObject.getLabel());
		} finally {
			mxgraph.getModel().endUpdate();
		}
	}

	// objectの大きさの再設定
	private void updateVertexObjectSize() {
		// Each object is scaled to 70 times its child count per side, with a minimum factor of 1;
		// for example, two nested cells give 140 by 140. Only objects whose width differs are
		// animated.
		mxgraph.getModel().beginUpdate();
		try {
			for (VertexObject vertexObject : objectToVertexMap.values()) {
				mxCell vertexObjectCell = (mxCell) vertexObject.getCell();
				// Counts every direct child cell, so nested execution boxes and objects moved
				// inside both enlarge the object.
				int sizeFactor = vertexObjectCell.getChildCount();

				if (sizeFactor == 0) {
					sizeFactor = 1;
				}

				if (vertexObjectCell.getGeometry().getWidth() != VERTEX_OBJECT_SIZE.getWidth() * sizeFactor) {
					Dimension targetDimension = new Dimension();
					targetDimension.setSize(VERTEX_OBJECT_SIZE.getWidth() * sizeFactor,
							VERTEX_OBJECT_SIZE.getHeight() * sizeFactor);
					deltaAnimation.setResizeVertexAnimation(vertexObjectCell, targetDimension);
					deltaAnimation.startResizeVertexAnimation();
				}
			}
		} finally {
			mxgraph.getModel().endUpdate();
		}

		// Prints the top-level cells to standard output after each resize.
		show(this.mxDefaultParent);
	}

	private void show(mxICell cell) {
		for (Object object : mxgraph.getChildCells(cell)) {
			System.out.println(object);
		}
	}

	/**
	 * Enlarges the parent of the execution cell 1.8 times in each dimension around its old centre;
	 * for example, a 70-wide box at x = 300 becomes 126 wide and moves to x = 272, keeping its
	 * centre at 335.
	 */
	private void updateVertexObjectSize(mxICell sourceObjectCell, mxICell targetMethodExecCell) {
		mxICell parentTargetMethodExecCell = targetMethodExecCell.getParent();

		mxgraph.getModel().beginUpdate();
		try {
			double preX = parentTargetMethodExecCell.getGeometry().getX();
			double preY = parentTargetMethodExecCell.getGeometry().getY();
			double preCenterX = parentTargetMethodExecCell.getGeometry().getCenterX();
			double preCenterY = parentTargetMethodExecCell.getGeometry().getCenterY();
			parentTargetMethodExecCell.getGeometry()
					.setWidth(parentTargetMethodExecCell.getGeometry().getWidth() * 1.8);
			parentTargetMethodExecCell.getGeometry()
					.setHeight(parentTargetMethodExecCell.getGeometry().getHeight() * 1.8);
			parentTargetMethodExecCell.getGeometry()
					.setX(preX - (parentTargetMethodExecCell.getGeometry().getCenterX() - preCenterX));
			parentTargetMethodExecCell.getGeometry()
					.setY(preY - (parentTargetMethodExecCell.getGeometry().getCenterY() - preCenterY));
		} finally {
			mxgraph.getModel().endUpdate();
		}
	}

	/**
	 * Collects the fields read inside THIS-alias executions, grouped by containing class. A delta
	 * reference gets an edge to the first field whose name, first letter upper-cased, is a
	 * substring of the destination class name. The source class of every reference must have an
	 * entry, or the inner loop dereferences null.
	 */
	private void makeEdgeObject() {
		// Maps each class name, the part before the last dot, to the set of field names read in
		// THIS executions.
		Map<String, Collection<String>> fieldNameMap = new HashMap<>();
		for (Alias alias : aliasList) {
			if (!alias.getAliasType().equals(Alias.AliasType.THIS)) {
				continue;
			}
			for (Statement statement : alias.getMethodExecution().getStatements()) {
				if (!(statement instanceof FieldAccess)) {
					continue;
				}

				// For example, "a.b.C.f" becomes "a.b.C" and "f".
				String[] fieldNames = formatFieldName(((FieldAccess) statement).getFieldName());

				if (fieldNameMap.get(fieldNames[0]) == null) {
					fieldNameMap.put(fieldNames[0], new HashSet<String>());

				}
				fieldNameMap.get(fieldNames[0]).add(fieldNames[1]);
			}
		}

		mxgraph.getModel().beginUpdate();
		try {
			Delta delta = eStructure.getDelta();
			int srcSideSize = delta.getSrcSide().size();
			int dstSideSize = delta.getDstSide().size();

			// 求めるdelta
			for (int i = srcSideSize - 1; i >= 0; i--) {
				Reference ref = delta.getSrcSide().get(i);
				if (ref.isCreation() && ref.getSrcObjectId().equals(ref.getDstObjectId())) {
					continue;
				}
				// A field "item" becomes "Item" and matches a destination class such as
				// "pkg.Item".
				for (String fieldName : fieldNameMap.get(ref.getSrcClassName())) {
					// ref.dstClassNameがfieldの型名を含んでいるかを調べる
					if (!ref.getDstClassName().contains(fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1))) {
						continue;
					}
					Object edge = mxgraph.insertDeltaEdge(mxDefaultParent, fieldName, fieldName,
							objectToVertexMap.get(ref.getSrcObjectId()).getCell(),
							objectToVertexMap.get(ref.getDstObjectId()).getCell());
					mxCell edgeCell = (mxCell) edge;
					// Source-side edges leave the bottom-right of the container and enter the
					// top-left of the value, following the down-right diagonal.
					edgeCell.setStyle("exitX=1;exitY=1;exitPerimeter=1;" + "entryX=0;entryY=0;entryPerimeter=1;");
					// References from one class through the same field share a key, so the later
					// one replaces the map entry.
					edgeMap.put(ref.getSrcClassName() + "." + fieldName,
							new Edge(fieldName, Edge.TypeName.Reference, edge));
					// 最初に一致したフィールドのみエッジにする
					break;
				}
			}

			// 変更前のdelta
			for (int i = dstSideSize - 1; i >= 0; i--) {
				Reference ref = delta.getDstSide().get(i);
				if (ref.isCreation() && ref.getSrcObjectId().equals(ref.getDstObjectId())) {
					continue;
				}
				for (String fieldName : fieldNameMap.get(ref.getSrcClassName())) {
					// ref.dstClassNameがfieldの型名を含んでいるかを調べる
					if (!ref.getDstClassName().contains(fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1))) {
						continue;
					}
					Object edge = mxgraph.insertDeltaEdge(mxDefaultParent, fieldName, fieldName,
							objectToVertexMap.get(ref.getSrcObjectId()).getCell(),
							objectToVertexMap.get(ref.getDstObjectId()).getCell());
					mxCell edgeCell = (mxCell) edge;
					// Destination-side edges mirror this: out of the bottom-left, into the
					// top-right, following the down-left diagonal.
					edgeCell.setStyle("exitX=0;exitY=1;exitPerimeter=1;" + "entryX=1;entryY=0;entryPerimeter=1;");
					edgeMap.put(ref.getSrcClassName() + "." + fieldName,
							new Edge(fieldName, Edge.TypeName.Reference, edge));
					// 最初に一致したフィールドのみエッジにする
					break;
				}
			}

		} finally {
			mxgraph.getModel().endUpdate();
		}
	}

	/**
	 * Uses the alias's own signature and execution; called only for THIS on the first step.
	 */
	private void makeVertexMethodExecution(Alias alias) {
		makeVertexMethodExecution(alias, alias.getMethodSignature(),
				alias.getMethodExecution());
	}

	private void makeVertexMethodExecution(Alias alias, String methodSignature,
			MethodExecution methodExec) {
		// A signature containing a space is shortened for the label, as formatMethodSignature
		// describes.
		if (methodSignature.contains(" ")) {
			methodSignature = formatMethodSignature(methodSignature);
		}

		mxgraph.getModel().beginUpdate();
		try {
			// The new vertex is nested inside the alias's object, so for a receiver alias it lands
			// in the receiver.
			String objectId = alias.getObjectId();
			Object objectCell = objectToVertexMap.get(objectId).getCell();
			double xCor = VERTEX_OBJECT_SIZE.getWidth() * 0.1;
			double yCor = VERTEX_OBJECT_SIZE.getHeight() * 0.5;
			// Each further execution on one object is offset by (7, 35) more: the first at (7,
			// 35), the second at (14, 70).
			int index = objectToVertexMap.get(objectId).getMethodExecutions().size();
			Object vertex = mxgraph.insertDeltaVertex(objectCell, methodSignature, methodSignature, "fillColor=white");
			System.out.println(vertex);
			VertexMethodExecution vertexMethodExecution = new VertexMethodExecution(methodSignature,
					vertex, xCor * (index + 1), yCor * (index + 1), VERTEX_METHOD_EXECUTION_SIZE.getWidth(),
					VERTEX_METHOD_EXECUTION_SIZE.getHeight());
			methodExecToVertexMap.put(methodExec, vertexMethodExecution);

			// Only the first execution vertex shows at once; later ones stay hidden until
			// makeEdgeMethodExecution animates an edge to them.
			if (methodExecToVertexMap.size() > 1) {
				((mxICell) vertex).setVisible(false);
			}

			objectToVertexMap.get(objectId).addMethodExecution(vertexMethodExecution);
		} finally {
			mxgraph.getModel().endUpdate();
		}

		// Links the new entry into the call chain and reveals it.
		makeEdgeMethodExecution();
	}

	private void removeVertexMethodExecution(Alias alias) {
		VertexObject sourceVertexObject = objectToVertexMap.get(alias.getObjectId());
		MethodExecution methodExec = alias.getMethodExecution();

		// For an invocation the callee has returned, so the called execution is removed; otherwise
		// the alias's own execution is.
		if (alias.getAliasType().equals(Alias.AliasType.METHOD_INVOCATION)) {
			MethodExecution calledMethodExec = ((MethodInvocation) alias.getOccurrencePoint().getStatement())
					.getCalledMethodExecution();
			removeCalledVertexMethodExecution(sourceVertexObject, methodExec, calledMethodExec);
		} else {
			removeVertexMethodExecution(sourceVertexObject, methodExec);
		}
	}

	// methodExecが終了したので、delete
	private void removeVertexMethodExecution(VertexObject sourceVertexObject, MethodExecution methodExec) {
		// Does nothing if the execution has no vertex.
		if (methodExecToVertexMap.containsKey(methodExec)) {
			mxCell targetVertexCell = (mxCell) methodExecToVertexMap.get(methodExec).getCell();
			targetVertexCell.getParent().remove(targetVertexCell);
			targetVertexCell.setParent(mxDefaultParent);

			mxgraph.removeCells(new Object[] { targetVertexCell });

			// The owning object is found through the execution's this-object id, which must have a
			// vertex.
			objectToVertexMap.get(methodExec.getThisObjId()).getMethodExecutions()
					.remove(methodExecToVertexMap.get(methodExec));
			methodExecToVertexMap.remove(methodExec);
			// Drops the call edge keyed by this execution's signature, the edge leading from it to
			// the next execution.
			edgeMap.remove(methodExec.getSignature());

			updateVertexObjectSize();
		}
	}

	// methodExecが終了したので、delete
	private void removeCalledVertexMethodExecution(VertexObject sourceVertexObject, MethodExecution methodExec,
			MethodExecution calledMethodExec) {
		// Nothing happens unless the callee has a vertex; the caller must have one too, since its
		// cell is read next.
		if (methodExecToVertexMap.containsKey(calledMethodExec)) {
			mxICell sourceVertexCell = (mxICell) methodExecToVertexMap.get(methodExec).getCell();
			mxCell targetVertexCell = (mxCell) methodExecToVertexMap.get(calledMethodExec).getCell();

			// エッジの削除とVertexMethodExecutionの子を削除する
			Point absolutPointSourceVertexCell = getAbsolutePointforCell(sourceVertexCell);
			mxgraph.getModel().beginUpdate();
			try {
				// The real call edge is removed at once; the temporary edge below stands in for it
				// during the animation.
				mxgraph.removeCells(mxgraph
						.getEdgesBetween(sourceVertexCell, targetVertexCell));

				try {
					// The clone is placed at the callee's absolute position with no label or fill,
					// so it acts as an invisible endpoint that the animator pulls toward the
					// bottom of the caller.
					mxICell cloneTargetVertexCell = (mxICell) mxgraph.addCell(targetVertexCell.clone());
					Point absolutPointTargetVertexCell = getAbsolutePointforCell(targetVertexCell);
					cloneTargetVertexCell.getGeometry().setX(absolutPointTargetVertexCell.getX());
					cloneTargetVertexCell.getGeometry().setY(absolutPointTargetVertexCell.getY());
					cloneTargetVertexCell.setStyle("fillColor=none;strokeColor=none;fontColor=#008000;");
					cloneTargetVertexCell.setValue(null);

					Object tempEdge = mxgraph.insertEdge(mxDefaultParent, null, null, sourceVertexCell,
							cloneTargetVertexCell);
					((mxCell) tempEdge).setStyle("dashed=1;" + "strokeColor=#008000;" + "exitX=0.5;exitY=1;exitPerimeter=1;"
							+ "entryX=0.5;entryY=0;entryPerimeter=1;" + "endArrow=none");
					deltaAnimation.setReductionEdgeAnimation(cloneTargetVertexCell,
							new mxPoint(absolutPointSourceVertexCell.getX(), absolutPointSourceVertexCell.getY()
									+ sourceVertexCell.getGeometry().getHeight()));
					deltaAnimation.startReductionEdgeAnimation();

					// Removing the clone also removes the temporary edge attached to it.
					mxgraph.removeCells(new Object[] { cloneTargetVertexCell });

				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}

			} finally {
				mxgraph.getModel().endUpdate();
			}

			targetVertexCell.getParent().remove(targetVertexCell);
			targetVertexCell.setParent(mxDefaultParent);

			mxgraph.removeCells(new Object[] { targetVertexCell });

			// The callee's own locals list is read before its map entry is removed below; the
			// object is removed from it first.
			objectToVertexMap.get(calledMethodExec.getThisObjId()).getMethodExecutions()
					.remove(methodExecToVertexMap.get(calledMethodExec));
			methodExecToVertexMap.get(calledMethodExec).getLocals().remove(sourceVertexObject);
			methodExecToVertexMap.remove(calledMethodExec);
			// Removes the caller's call-edge key, so a later execution called by the same caller
			// gets a fresh edge from makeEdgeMethodExecution.
			edgeMap.remove(methodExec.getSignature());
		}
	}

	// MethodExecutionのエッジをつなぐ
	private void makeEdgeMethodExecution() {
		// Neighbours in insertion order form the chain: for entries A, B, C, the links are A to B
		// and B to C.
		List<MethodExecution> methodExecList = new ArrayList<>(methodExecToVertexMap.keySet());

		mxgraph.getModel().beginUpdate();
		try {
			for (int i = 0; i < methodExecList.size() - 1; i++) {
				MethodExecution sourceMethodExec = methodExecList.get(i);
				MethodExecution targetMethodExec = methodExecList.get(i + 1);

				String methodSignature = sourceMethodExec.getSignature();
				// An edge is keyed by its source's signature, so an existing key skips the pair;
				// two executions with one signature share that key.
				if (edgeMap.containsKey(methodSignature)) {
					continue;
				}
				mxICell sourceVertexCell = (mxICell) methodExecToVertexMap.get(sourceMethodExec).getCell();
				mxICell targetVertexCell = (mxICell) methodExecToVertexMap.get(targetMethodExec).getCell();
				Point absolutPointSourceVertexCell = getAbsolutePointforCell(sourceVertexCell);
				Point absolutPointTargetVertexCell = getAbsolutePointforCell(targetVertexCell);
				// Grows the edge from the bottom centre of the source box to the top centre of the
				// target box before the real edge appears.
				deltaAnimation.setExpandEdgeAnimation(new mxPoint(
						absolutPointSourceVertexCell.getX() + sourceVertexCell.getGeometry().getWidth() / 2,
						absolutPointSourceVertexCell.getY() + sourceVertexCell.getGeometry().getHeight()),
						new mxPoint(absolutPointTargetVertexCell.getX() + targetVertexCell.getGeometry().getWidth() / 2,
								absolutPointTargetVertexCell.getY()));
				deltaAnimation.startExpandEdgeAnimation();

				// Shows the target only once its incoming edge has been animated.
				targetVertexCell.setVisible(true);

				Object edge = mxgraph.insertDeltaEdge(mxDefaultParent, methodSignature, null, sourceVertexCell,
						targetVertexCell);
				((mxCell) edge).setStyle("exitX=0.5;exitY=1;exitPerimeter=1;entryX=0.5;entryY=0;entryPerimeter=1;");
				edgeMap.put(methodSignature, new Edge(methodSignature, Edge.TypeName.Call, edge));
			}
		} finally {
			mxgraph.getModel().endUpdate();
		}

	}

	/**
	 * Returns 1 for an object with no executions; otherwise it adds the execution count and the
	 * recursive counts of all locals, but returns the count of the first argument it finds in
	 * place of the running total.
	 */
	private int countChildVertex(VertexObject vertexObject) {
		int count = vertexObject.getMethodExecutions().size();

		if (count == 0) {
			return 1;
		}

		for (VertexMethodExecution vertexMethodExecution : vertexObject.getMethodExecutions()) {
			for (VertexObject vo : vertexMethodExecution.getLocals()) {
				count = count + countChildVertex(vo);
			}
			for (VertexObject vo : vertexMethodExecution.getArguments()) {
				return countChildVertex(vo);
			}
		}

		System.out.println(vertexObject.getLabel() + ": " + count);
		return count;
	}

	/**
	 * Splits on dots into { all segments but the last, rejoined with dots; the last segment }; a
	 * name without dots yields that name twice.
	 */
	private String[] formatFieldName(String fieldName) {
		String[] fieldNames = fieldName.split("\\.");

		String[] names = { fieldNames[0], fieldNames[fieldNames.length - 1] };
		for (int i = 1; i < fieldNames.length - 1; i++) {
			names[0] += "." + fieldNames[i];
		}

		return names;
	}

	/**
	 * Keeps the second space-separated token before the first parenthesis and appends "()": "void
	 * push(int)" becomes "push()". The input needs at least two tokens before the parenthesis.
	 */
	private String formatMethodSignature(String methodSignature) {
		String[] methodSignatures = methodSignature.split("\\(");
		methodSignature = methodSignatures[0];
		methodSignatures = methodSignature.split(" ");
		methodSignature = methodSignatures[1];
		methodSignature += "()";

		return methodSignature;
	}
}
