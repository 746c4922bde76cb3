/*
 * Reads a whole trace file at construction: first the classes into a map by name, then each thread
 * with its root executions. readMethodExecution builds each execution recursively, so a called
 * execution is complete before its invocation is added to the caller. Threads go into the
 * inherited map in file order.
 */
package org.cydavio.trace;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * JSON形式のトレースファイルから読み込んだトレース
 * The format is described in the README.
 */
public class TraceJSON extends Trace {
	private HashMap<String, ClassInfo> classes = new HashMap<String, ClassInfo>();

	/**
	 * A file that can't be read gives an empty trace, with the error printed.
	 */
	public TraceJSON(String traceFilePath) {
		try (Reader reader = new FileReader(traceFilePath)) {
			JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
			for (JsonElement c : json.getAsJsonArray("classes")) {
				ClassInfo classInfo = new ClassInfo(getString(c.getAsJsonObject(), "name"), getString(c.getAsJsonObject(), "loaderPath"));
				// A later class with the same name replaces the earlier entry.
				classes.put(classInfo.getName(), classInfo);
			}
			for (JsonElement t : json.getAsJsonArray("threads")) {
				ThreadInstance thread = new ThreadInstance(getString(t.getAsJsonObject(), "id"));
				for (JsonElement root : t.getAsJsonObject().getAsJsonArray("roots")) {
					thread.getRoot().add(readMethodExecution(root.getAsJsonObject()));
				}
				// A later thread with the same id replaces the earlier one but keeps its place,
				// since a LinkedHashMap does not reorder on reinsertion.
				threads.put(thread.getId(), thread);
			}
		} catch (IOException | JsonParseException e) {
			// Only I/O and JSON syntax errors are caught here; classes and threads read before the
			// error stay in the trace.
			e.printStackTrace();
		}
	}

	public ClassInfo getClassInfo(String className) {
		return classes.get(className);
	}

	private MethodExecution readMethodExecution(JsonObject json) {
		ArrayList<String> arguments = new ArrayList<String>();
		// An absent arguments array gives an empty list, so contains checks never meet null.
		if (json.has("arguments")) {
			for (JsonElement argument : json.getAsJsonArray("arguments")) {
				arguments.add(argument.getAsString());
			}
		}
		// constructor defaults to false when absent, while entryTime and exitTime are required: a
		// missing one makes get return null and the call throw.
		MethodExecution methodExecution = new MethodExecution(getString(json, "signature"), getString(json, "declaringClass"),
				getString(json, "thisClass"), getString(json, "thisId"), arguments, getString(json, "returnValue"),
				json.has("constructor") && json.get("constructor").getAsBoolean(),
				json.get("entryTime").getAsLong(), json.get("exitTime").getAsLong());
		// A missing statements array is read as empty, giving an execution with no statements or
		// children.
		JsonArray statements = json.has("statements") ? json.getAsJsonArray("statements") : new JsonArray();
		for (JsonElement s : statements) {
			JsonObject statement = s.getAsJsonObject();
			String type = getString(statement, "type");
			int line = statement.get("line").getAsInt();
			long time = statement.get("time").getAsLong();
			// Only the exact texts "methodInvocation" and "fieldUpdate" are told apart; any other
			// type, a missing one included, is read as a field read.
			if ("methodInvocation".equals(type)) {
				// The called execution is read fully first, so its own nested calls are linked
				// before addStatement makes this one its caller.
				methodExecution.addStatement(new MethodInvocation(readMethodExecution(statement.getAsJsonObject("called")), line, time));
			} else if ("fieldUpdate".equals(type)) {
				methodExecution.addStatement(new FieldUpdate(getString(statement, "fieldName"), getString(statement, "containerClass"),
						getString(statement, "containerId"), getString(statement, "valueClass"), getString(statement, "valueId"), line, time));
			} else {
				methodExecution.addStatement(new FieldAccess(getString(statement, "fieldName"), getString(statement, "containerClass"),
						getString(statement, "containerId"), getString(statement, "valueClass"), getString(statement, "valueId"), line, time));
			}
		}
		return methodExecution;
	}

	/**
	 * The member's text, or null when it is absent or null.
	 */
	private static String getString(JsonObject json, String member) {
		JsonElement element = json.get(member);
		// A missing member and a JSON null both give null; a number comes back as its text, so 42
		// gives "42".
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}
}
