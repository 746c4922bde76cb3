package org.cydavio.traceanalyzer;

import java.util.ArrayList;

/**
 * The DictionaryService that Activator registers: a word is known when any registered
 * dictionary knows it.
 */
public class DictionaryServiceImpl implements DictionaryService {
	private ArrayList<Dictionary> dictionaries = new ArrayList<Dictionary>();

	public synchronized void registerDictionary(Dictionary dictionary) {
		dictionaries.add(dictionary);
	}

	public synchronized void unregisterDictionary(Dictionary dictionary) {
		dictionaries.remove(dictionary);
	}

	public synchronized boolean check(String word) {
		for (Dictionary dictionary : dictionaries) {
			if (dictionary.check(word))
				return true;
		}
		return false;
	}
}
