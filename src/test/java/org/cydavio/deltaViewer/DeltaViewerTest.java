package org.cydavio.deltaViewer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Plays the README's example as a user starts it; needs a display (xvfb-run).
 */
public class DeltaViewerTest {

	@Test
	public void playsTheSampleWithoutException() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			DeltaViewer.main(new String[] { "examples/delta-sample.json", "4", "3" });
		} finally {
			System.setErr(err);
		}
		assertFalse(printed.toString().contains("Exception"), printed.toString());
		Frame frame = Frame.getFrames()[0];
		assertEquals("extract delta of:D(4) -> C(3)", frame.getTitle());
		frame.dispose();
	}
}
