/*
 * Runs DeltaExtractor over JSON trace files and checks the two reference chains it gives for a
 * field update, along with the aliases it sends to its callback, in the order they arrive. JUnit
 * Jupiter makes a new test instance for each test method by default, so the alias list starts
 * empty in every test.
 */
package org.cydavio.deltaExtractor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.cydavio.trace.MethodInvocation;
import org.cydavio.trace.Statement;
import org.cydavio.trace.TraceJSON;
import org.junit.jupiter.api.Test;

public class DeltaExtractorTest {
	/**
	 * Filled only by the extractor's callback in extract.
	 */
	private final List<Alias> aliases = new ArrayList<Alias>();

	private ExtractedStructure extract(String path, String srcObjectId, String dstObjectId) {
		// The third argument receives each alias the extractor reports, and the test appends them
		// in that order.
		return new DeltaExtractor(new TraceJSON(path)).extract(srcObjectId, dstObjectId, aliases::add);
	}

	@Test
	public void sampleGivesBothSidesAndTheAliasesInTraceOrder() {
		// The source side runs from A#1 to D#4. The destination side lists the reference nearest
		// C#3 first, then the one that reaches B#2.
		Delta delta = extract("examples/delta-sample.json", "4", "3").getDelta();
		assertEquals("[A#1->D#4]", delta.getSrcSide().toString());
		assertEquals("[B#2->C#3, A#1->B#2]", delta.getDstSide().toString());
		assertEquals(List.of("THIS 1 public A.m()",
				"RECEIVER 2 public A.m() at public B.getC()",
				"THIS 2 public B.getC()",
				"RETURN_VALUE 3 public B.getC()",
				"METHOD_INVOCATION 3 public A.m() at public B.getC()",
				"RECEIVER 4 public A.m() at public D.setC(C)",
				"ACTUAL_ARGUMENT 3 public A.m() at public D.setC(C)",
				"FORMAL_PARAMETER 3 public D.setC(C)",
				"THIS 4 public D.setC(C)"), aliasTexts());
	}

	/**
	 * Each alias becomes its type, object id and method signature. When the alias occurred at a
	 * method invocation, " at " and the called method's signature are added.
	 */
	private List<String> aliasTexts() {
		List<String> texts = new ArrayList<String>();
		for (Alias alias : aliases) {
			Statement statement = alias.getOccurrencePoint().getStatement();
			texts.add(alias.getAliasType() + " " + alias.getObjectId() + " " + alias.getMethodSignature()
					+ (statement instanceof MethodInvocation ? " at " + ((MethodInvocation) statement).getCalledMethodExecution().getSignature() : ""));
		}
		return texts;
	}

	@Test
	public void valueCreatedInCalledMethodIsFollowedThroughItsCreator() {
		// Item#9 is made inside Factory.make and then returned. So the first destination reference
		// is a creation and the Main#7 to Factory#8 one is not.
		Delta delta = extract("src/test/resources/delta-created-in-call.json", "11", "9").getDelta();
		assertEquals("[Main#7->Box#11]", delta.getSrcSide().toString());
		assertEquals("[Factory#8->Item#9, Main#7->Factory#8]", delta.getDstSide().toString());
		assertTrue(delta.getDstSide().get(0).isCreation());
		assertFalse(delta.getDstSide().get(1).isCreation());
		assertEquals(List.of("THIS 7 void Main.run()",
				"RECEIVER 8 void Main.run() at Item Factory.make()",
				"THIS 8 Item Factory.make()",
				"RETURN_VALUE 9 Item Factory.make()",
				"METHOD_INVOCATION 9 void Main.run() at Item Factory.make()",
				"RECEIVER 11 void Main.run() at void Box.put(Item)",
				"ACTUAL_ARGUMENT 9 void Main.run() at void Box.put(Item)",
				"FORMAL_PARAMETER 9 void Box.put(Item)",
				"THIS 11 void Box.put(Item)"), aliasTexts());
	}

	@Test
	public void valuePassedDownThroughTwoCalls() {
		Delta delta = extract("src/test/resources/delta-two-calls.json", "5", "3").getDelta();
		assertEquals("[D#4->E#5, A#1->D#4]", delta.getSrcSide().toString());
		assertEquals("[B#2->C#3, A#1->B#2]", delta.getDstSide().toString());
		// The last alias reported is in E.setC, the deepest of the two calls the value is passed
		// down through.
		Alias last = aliases.get(aliases.size() - 1);
		assertEquals("public E.setC(C)", last.getMethodSignature());
	}

	@Test
	public void noSuchUpdateGivesNothing() {
		// With the ids swapped there is no update in which C#3 refers to D#4. So extract returns
		// null and reports no alias.
		assertNull(extract("examples/delta-sample.json", "3", "4"));
		assertTrue(aliases.isEmpty());
	}
}
