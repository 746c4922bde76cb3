/*
 * Starts DeltaViewer in both ways it can be started and checks the frame it opens. One test goes
 * through main with a trace path and two object ids; the other sets the extracted structure and
 * alias collector, then calls init. Each test treats the last entry of Frame.getFrames as the
 * frame just opened, and disposes it at the end.
 */
package org.cydavio.deltaViewer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;

import org.cydavio.deltaExtractor.DeltaExtractor;
import org.cydavio.trace.TraceJSON;
import org.junit.jupiter.api.Test;

import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxGraph;

/**
 * Plays the README's example as a user starts it; needs a display (xvfb-run).
 */
public class DeltaViewerTest {

	@Test
	public void playsTheSampleWithoutException() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.err goes to a buffer so that any stack trace printed during main can be checked.
		// The finally block restores it even if main throws.
		System.setErr(new PrintStream(printed, true));
		try {
			DeltaViewer.main(new String[] { "examples/delta-sample.json", "4", "3" });
		} finally {
			System.setErr(err);
		}
		assertFalse(printed.toString().contains("Exception"), printed.toString());
		Frame frame = newestFrame();
		// The title gives the class and id of each object, source first.
		assertEquals("extract delta of:D(4) -> C(3)", frame.getTitle());
		frame.dispose();
	}

	private static Frame newestFrame() {
		Frame[] frames = Frame.getFrames();
		return frames[frames.length - 1];
	}

	@Test
	public void viewerGivenItsDataThroughSettersDrawsAnEdgeForEachFieldRead() {
		DeltaAliasCollector collector = new DeltaAliasCollector();
		DeltaViewer viewer = new DeltaViewer();
		// The same collector is the extractor's alias callback and the viewer's alias source.
		viewer.setExtractedStructure(new DeltaExtractor(new TraceJSON("src/test/resources/delta-created-in-call.json"))
				.extract("11", "9", collector));
		viewer.setDeltaAliasCollector(collector);
		viewer.init();
		JFrame frame = (JFrame) newestFrame();
		assertEquals("extract delta of:Box(11) -> Item(9)", frame.getTitle());
		mxGraph graph = ((mxGraphComponent) frame.getContentPane().getComponent(0)).getGraph();
		Set<Object> labels = new HashSet<Object>();
		for (Object edge : graph.getChildEdges(graph.getDefaultParent())) {
			labels.add(graph.getModel().getValue(edge));
		}
		// A set is used, so the check is on the distinct edge labels and not on how many edges
		// there are.
		assertEquals(Set.of("box", "factory"), labels);
		frame.dispose();
	}
}
