/*
 * Loads a JSON call tree into MarkedTrace and checks what the call-tree view would show. It checks
 * the tree text, what marking a time range keeps, the unique-method highlight values and class
 * info lookup. It also starts an Equinox OSGi framework to check that Activator's
 * DictionaryService picks up Dictionary services as they are registered and drops them when they
 * are unregistered.
 */
package org.cydavio.traceanalyzer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

public class TraceAnalyzerTest {
	private static final String TRACE = "src/test/resources/calltree.json";

	/** Renders the tree as the view shows it; with marks, each line ends in its highlight value. */
	private static String render(MarkedTrace trace, boolean marks) {
		// Uses the same content and label providers as the view, so the text lists what the viewer
		// would list.
		CallTreeContentProvider content = new CallTreeContentProvider();
		StringBuilder text = new StringBuilder();
		for (Object thread : content.getElements(trace)) {
			render(content, thread, "", marks, text);
		}
		return text.toString();
	}

	/**
	 * Depth-first, one line per element, with one more space of indent at each level.
	 */
	private static void render(CallTreeContentProvider content, Object element, String indent, boolean marks, StringBuilder text) {
		text.append(indent).append(new CallTreeLabelProvider().getText(element));
		if (marks) {
			// Expects every element to be either a thread or a method execution.
			text.append(" ").append(element instanceof MarkedThread ? ((MarkedThread) element).isUniqueMethodInvokedFrom()
					: ((MarkedMethodExecution) element).isUniqueMethodInvokedFrom());
		}
		text.append("\n");
		for (Object child : content.getChildren(element)) {
			render(content, child, indent + " ", marks, text);
		}
	}

	@Test
	public void openTraceShowsEachThreadAndItsCallTree() {
		// A.log runs under setup and under the first run; A.run is called twice, with B.work each
		// time.
		assertEquals("main\n public A.main()\n  public A.setup()\n   public A.log()\n  public A.run()\n   public B.work()\n"
				+ "    public C.unique()\n     public D.deep()\n   public A.log()\n  public A.run()\n   public B.work()\n"
				+ "worker\n public W.loop()\n", render(new MarkedTrace(TRACE), false));
		// A null input gives an empty array.
		assertEquals(0, new CallTreeContentProvider().getElements(null).length);
	}

	@Test
	public void markKeepsOnlyExecutionsInsideTheRange() {
		MarkedTrace trace = new MarkedTrace(TRACE);
		// Before any mark, the range is 0 to 100.
		assertEquals(0, trace.getMarkStart());
		assertEquals(100, trace.getMarkEnd());
		// Setup, the second run and the worker thread's loop drop out. A.main itself is not kept,
		// so the first A.run appears directly under main.
		trace.mark(25, 82);
		assertEquals("main\n public A.run()\n  public B.work()\n   public C.unique()\n    public D.deep()\n  public A.log()\n",
				render(trace, false));
	}

	@Test
	public void highlightMarksUniqueMethodsAndUncheckingClearsThem() {
		MarkedTrace trace = new MarkedTrace(TRACE);
		trace.mark(25, 82);
		trace.setHighlightUniqueMethods(true);
		// C.unique and D.deep get 2, their ancestors get 1, and A.log, which is off that path,
		// gets 0.
		assertEquals("main 1\n public A.run() 1\n  public B.work() 1\n   public C.unique() 2\n    public D.deep() 2\n  public A.log() 0\n",
				render(trace, true));
		trace.setHighlightUniqueMethods(false);
		// Unchecking resets every value to 0.
		assertEquals("main 0\n public A.run() 0\n  public B.work() 0\n   public C.unique() 0\n    public D.deep() 0\n  public A.log() 0\n",
				render(trace, true));
	}

	@Test
	public void uniqueExecutionsListedParentBeforeChild() {
		MarkedTrace trace = new MarkedTrace(TRACE);
		trace.mark(25, 82);
		ArrayList<String> signatures = new ArrayList<String>();
		// The caller C.unique comes before its callee D.deep.
		for (MarkedMethodExecution execution : trace.getUniqueMethodExecutions()) {
			signatures.add(execution.getSignature());
		}
		assertEquals("[public C.unique(), public D.deep()]", signatures.toString());
	}

	@Test
	public void unreadableTraceIsEmpty() {
		// A missing file gives an empty trace, and looking up an unknown class gives null.
		MarkedTrace trace = new MarkedTrace("src/test/resources/missing.json");
		assertEquals(0, trace.getMarkedThreads().size());
		assertNull(trace.getClassInfo("A"));
		// The loader path is the one recorded in the trace file.
		assertEquals("/tmp/workspace/sample/bin/", new MarkedTrace(TRACE).getClassInfo("A").getLoaderPath());
	}

	@Test
	public void activatorRegistersDictionaryService(@TempDir Path storage) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// Equinox keeps its storage in the JUnit temporary directory.
		config.put(Constants.FRAMEWORK_STORAGE, Files.createDirectories(storage).toString());
		Framework framework = new EquinoxFactory().newFramework(config);
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			// Activator is started by hand with the framework's context, not installed as a
			// bundle.
			new Activator().start(context);
			DictionaryService service = (DictionaryService) context.getService(context.getServiceReference(DictionaryService.class.getName()));
			// "trace" is in DictionaryImpl's word list and "osgi" is not.
			assertTrue(service.check("trace"));
			assertFalse(service.check("osgi"));

			Dictionary extra = new Dictionary() {
				public String getLanguage() {
					return "en";
				}

				public boolean check(String word) {
					return word.equals("osgi");
				}
			};
			// Registering a Dictionary service adds it to the service's checks. After
			// unregistering, the built-in dictionary still answers.
			ServiceRegistration<?> registration = context.registerService(Dictionary.class.getName(), extra, null);
			assertTrue(service.check("osgi"));
			registration.unregister();
			assertFalse(service.check("osgi"));
			assertTrue(service.check("trace"));
		} finally {
			framework.stop();
			// Waits at most 10 seconds for the framework to shut down.
			framework.waitForStop(10000);
		}
	}
}
