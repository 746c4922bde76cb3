/*
 * Groups a thread's top-level executions under its id; getRoot returns the live list TraceJSON
 * appends to.
 */
package org.cydavio.trace;

import java.util.ArrayList;

/**
 * トレース中のスレッド
 * 最上位のメソッド実行を時系列順に保持する
 */
public class ThreadInstance {
	private String id;
	private ArrayList<MethodExecution> roots = new ArrayList<MethodExecution>();

	public ThreadInstance(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public ArrayList<MethodExecution> getRoot() {
		return roots;
	}
}
