/*
 * Declares a service to add and remove dictionaries and check words.
 */
package org.cydavio.traceanalyzer;

public interface DictionaryService {
	public void registerDictionary(Dictionary dictionary);
	
	public void unregisterDictionary(Dictionary dictionary);
		
	public boolean check(String word);

}
