/*
 * Declares a dictionary with a language and a word check.
 */
package org.cydavio.traceanalyzer;

public interface Dictionary {
	public String getLanguage();
	public boolean check(String word);

}
