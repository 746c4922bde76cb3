package org.cydavio.deltaExtractor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.cydavio.trace.MethodInvocation;
import org.cydavio.trace.Statement;
import org.cydavio.trace.TraceJSON;
import org.junit.jupiter.api.Test;

public class DeltaExtractorTest {
	private final List<Alias> aliases = new ArrayList<Alias>();

	private ExtractedStructure extract(String path, String srcObjectId, String dstObjectId) {
		return new DeltaExtractor(new TraceJSON(path)).extract(srcObjectId, dstObjectId, aliases::add);
	}

	@Test
	public void sampleGivesBothSidesAndTheAliasesInTraceOrder() {
		Delta delta = extract("examples/delta-sample.json", "4", "3").getDelta();
		assertEquals("[A#1->D#4]", delta.getSrcSide().toString());
		assertEquals("[B#2->C#3, A#1->B#2]", delta.getDstSide().toString());
		List<String> texts = new ArrayList<String>();
		for (Alias alias : aliases) {
			Statement statement = alias.getOccurrencePoint().getStatement();
			texts.add(alias.getAliasType() + " " + alias.getObjectId() + " " + alias.getMethodSignature()
					+ (statement instanceof MethodInvocation ? " at " + ((MethodInvocation) statement).getCalledMethodExecution().getSignature() : ""));
		}
		assertEquals(List.of("THIS 1 public A.m()",
				"RECEIVER 2 public A.m() at public B.getC()",
				"THIS 2 public B.getC()",
				"RETURN_VALUE 3 public B.getC()",
				"METHOD_INVOCATION 3 public A.m() at public B.getC()",
				"RECEIVER 4 public A.m() at public D.setC(C)",
				"ACTUAL_ARGUMENT 3 public A.m() at public D.setC(C)",
				"FORMAL_PARAMETER 3 public D.setC(C)",
				"THIS 4 public D.setC(C)"), texts);
	}

	@Test
	public void valuePassedDownThroughTwoCalls() {
		Delta delta = extract("src/test/resources/delta-two-calls.json", "5", "3").getDelta();
		assertEquals("[D#4->E#5, A#1->D#4]", delta.getSrcSide().toString());
		assertEquals("[B#2->C#3, A#1->B#2]", delta.getDstSide().toString());
		Alias last = aliases.get(aliases.size() - 1);
		assertEquals("public E.setC(C)", last.getMethodSignature());
	}

	@Test
	public void noSuchUpdateGivesNothing() {
		assertNull(extract("examples/delta-sample.json", "3", "4"));
		assertTrue(aliases.isEmpty());
	}
}
