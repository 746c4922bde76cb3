package org.cydavio.trace;

/**
 * トレースに記録されたクラスの情報
 */
public class ClassInfo {
	private String name;
	private String loaderPath;

	public ClassInfo(String name, String loaderPath) {
		this.name = name;
		this.loaderPath = loaderPath;
	}

	public String getName() {
		return name;
	}

	/**
	 * The folder the class was loaded from, e.g. "/home/u/workspace/sample/bin/".
	 */
	public String getLoaderPath() {
		return loaderPath;
	}
}
