/*
 * Supplies a JFace tree viewer with a marked trace: the marked threads are the roots, and threads
 * and marked method executions each open into their children. Only method executions report a
 * parent, so threads stand at the top level. hasChildren calls getChildren, so any element of
 * another type is a leaf.
 */
package org.cydavio.traceanalyzer;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * コンテンツプロバイダクラス
 * マークされたトレースをスレッドとメソッド実行の木として呼び出し木ビューに提供する
 */
public class CallTreeContentProvider implements ITreeContentProvider {

	/**
	 * The marked threads of a MarkedTrace input; no input gives nothing.
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof MarkedTrace) {
			return ((MarkedTrace) inputElement).getMarkedThreads().toArray();
		}
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof MarkedThread) {
			return ((MarkedThread) parentElement).getChildren().toArray();
		}
		else if (parentElement instanceof MarkedMethodExecution) {
			return ((MarkedMethodExecution) parentElement).getChildren().toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		// Threads and any other element give null here, so the viewer sees them as having no
		// parent.
		if (element instanceof MarkedMethodExecution) {
			return ((MarkedMethodExecution) element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}
}
