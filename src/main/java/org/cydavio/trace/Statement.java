/*
 * Base of every traced statement, holding the source line and time stamp that subclasses pass up.
 */
package org.cydavio.trace;

/**
 * メソッド実行中の一つの文
 */
public class Statement {
	private int lineNo;
	private long timeStamp;

	public Statement(int lineNo, long timeStamp) {
		this.lineNo = lineNo;
		this.timeStamp = timeStamp;
	}

	public int getLineNo() {
		return lineNo;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
}
