/*
 * Gives the icon and text for each node of the call tree, whether it is a MarkedMethodExecution or
 * a MarkedThread. The icon is taken from the plugin's image registry and depends on the value the
 * node's isUniqueMethodInvokedFrom returns, which a searchUniqueMethodInvocation pass sets. The
 * text is the method signature or the thread id. Any other element gets null for both.
 */
package org.cydavio.traceanalyzer;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * ラベルプロバイダクラス
 * 呼び出し木ビューで表示する各ノードに対してアイコンおよびテキストを提供する
 */
public class CallTreeLabelProvider extends LabelProvider {

	/**
	 * アイコンを返す
	 */
	@Override
	public Image getImage(Object element) {
		if (element instanceof MarkedMethodExecution) {
			int uniqueness = ((MarkedMethodExecution) element).isUniqueMethodInvokedFrom();
			ImageRegistry reg = Activator.getDefault().getImageRegistry();
			Image image = null;
			// 2 means this method's signature is unique, 1 means only something beneath it is
			// unique, and 0 or any other value gives the plain frame icon.
			switch(uniqueness) {
			case 1:
				image = reg.get("TraceAnalyzer.STACK_FRAME_IMAGE2");
				break;
			case 2:
				image = reg.get("TraceAnalyzer.STACK_FRAME_IMAGE3");
				break;
			default:
				image = reg.get("TraceAnalyzer.STACK_FRAME_IMAGE");
				break;
			}
			return image;
		}
		else if (element instanceof MarkedThread) {
			int uniqueness = ((MarkedThread) element).isUniqueMethodInvokedFrom();
			ImageRegistry reg = Activator.getDefault().getImageRegistry();
			Image image = null;
			// A MarkedThread only ever holds 0 or 1, so only two icons are needed.
			switch(uniqueness) {
			case 1:
				image = reg.get("TraceAnalyzer.THREAD_IMAGE2");
				break;
			default:
				image = reg.get("TraceAnalyzer.THREAD_IMAGE");
				break;
			}
			return image;
		}
		return null;
	}
	
	/**
	 * テキストを返す
	 */
	@Override
	public String getText(Object element) {
		// Stays null for element types that are not handled.
		String name = null;
		if (element instanceof MarkedMethodExecution) {
			MarkedMethodExecution method = (MarkedMethodExecution) element;
			name = method.getSignature();
		}
		else if (element instanceof MarkedThread) {
			name = ((MarkedThread) element).getId();
		}
		return name;
	}
}
