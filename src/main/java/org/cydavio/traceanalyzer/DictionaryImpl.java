package org.cydavio.traceanalyzer;

import java.util.Arrays;
import java.util.List;

/**
 * The initial dictionary that Activator registers: a fixed list of English words.
 */
public class DictionaryImpl implements Dictionary {
	private List<String> words = Arrays.asList("trace", "thread", "method", "call", "tree");

	public String getLanguage() {
		return "en_US";
	}

	public boolean check(String word) {
		return words.contains(word.toLowerCase());
	}
}
