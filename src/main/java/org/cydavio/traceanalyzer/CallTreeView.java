/*
 * Shows a trace file as a tree of threads and method executions, and lets the user open, mark and
 * highlight it. Open Trace File builds a MarkedTrace from the chosen path. Mark Trace asks for a
 * start and end time and calls mark on that same object. Highlight toggles unique-method
 * highlighting. Each action then resets the viewer input and refreshes. The markedTrace field is
 * the state that all three actions and the selection listener share. Selecting a method execution
 * finds its class info, then the workspace project that contains the class's loader path, and
 * opens the class in the Java editor at the method.
 */
package org.cydavio.traceanalyzer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.cydavio.trace.ClassInfo;

/**
 * ビュークラス
 * トレースのデータを呼び出し木として出力する
 */
public class CallTreeView extends ViewPart {
	private TreeViewer viewer;
	private IAction openAction;
	private IAction markAction;
	private IAction highlightAction;
	/**
	 * Null until a file is opened. A method node can only be selected after it has been set,
	 * because the tree is empty before that.
	 */
	private MarkedTrace markedTrace;
	/**
	 * The view's parent shell, used as the owner of the file dialog.
	 */
	private Shell shell;

	/**
	 * ビューが作成する際に呼び出される
	 */
	@Override
	public void createPartControl(Composite parent) {
		shell = parent.getShell();

		viewer = new TreeViewer(parent);
		viewer.setContentProvider(new CallTreeContentProvider());
		viewer.setLabelProvider(new CallTreeLabelProvider());
		// A null input leaves the tree empty until a trace is opened.
		viewer.setInput(null);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				// Only the first selected element is used; any further selected elements are
				// ignored.
				Object element = sel.getFirstElement();
				if (element instanceof MarkedMethodExecution) {
					String className = ((MarkedMethodExecution) element).getDeclaringClassName();
					String methodSignature = ((MarkedMethodExecution) element).getSignature();
					// Tries the declaring class first. If the trace has no info for it, it falls
					// back to the receiver class, and that name is then the one searched for in
					// the project.
					ClassInfo classInfo = markedTrace.getClassInfo(className);
					if (classInfo == null) {
						className = ((MarkedMethodExecution) element).getReceiverClassName();
						classInfo = markedTrace.getClassInfo(className);
					}
					if (classInfo != null) {
						// The class loader's path decides which workspace project the class
						// belongs to.
						String projectPath = classInfo.getLoaderPath();
						IJavaProject javaProject = findJavaProject(projectPath);
						if (javaProject != null) {
							openInJavaEditor(javaProject, className, methodSignature);
						}
					}
				}
			}
		});
		// Publishes the viewer's selection to the workbench.
		getSite().setSelectionProvider(viewer);
		
		// The actions must exist before the toolbar and menu add them.
		createActions();
		createToolBar();
		createMenuBar();
	}

	private void createActions() {
		// メニューを選択した際の処理を記述する
		ImageDescriptor icon = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER);
		openAction = new Action("Open Trace File...", icon) {
			@Override
			public void run() {
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setText("Open Trace File");
				dialog.setFilterExtensions(new String[] {"*.*"});
				// open returns null when the dialog is cancelled, which leaves the current trace
				// in place.
				String path = dialog.open();
				if (path == null)
					return;
				// Replaces any earlier trace. The highlight checkbox is cleared so it starts
				// unchecked for the new input.
				markedTrace = new MarkedTrace(path);
				viewer.setInput(markedTrace);
				viewer.refresh();
				highlightAction.setChecked(false);
			}
		};
		icon = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OPEN_MARKER);
		markAction = new Action("Mark Trace...", icon) {
			@Override
			public void run() {
				// 入力ウインドウを開く
				final Shell traceMarkShell = new Shell(SWT.ON_TOP | SWT.TITLE | SWT.CLOSE);
				traceMarkShell.setText("Mark Trace");
				// Fixed size of 250 by 150 pixels; controls are placed with FormLayout percentages
				// inside it.
				traceMarkShell.setSize(250, 150);
				traceMarkShell.setLayout(new FormLayout());

				Label startTimeLabel = new Label(traceMarkShell, SWT.NONE);
				startTimeLabel.setText("Start Time:");
				FormData startTimeLabelForm = new FormData();
				// FormAttachment(numerator, offset) means a percentage of the shell plus pixels,
				// so this is 10% of the height plus 5 pixels.
				startTimeLabelForm.top = new FormAttachment(10, 5);
				startTimeLabelForm.left = new FormAttachment(5, 5);
				startTimeLabel.setLayoutData(startTimeLabelForm);

				final Text startTimeText = new Text(traceMarkShell, SWT.SINGLE | SWT.BORDER | SWT.WRAP);
				// Prefilled with the current mark bounds, or left blank when no trace is loaded.
				startTimeText.setText(markedTrace != null ? Long.toString(markedTrace.getMarkStart()) : "");
				FormData startTimeTextForm = new FormData();
				startTimeTextForm.top = new FormAttachment(10, 5);
				// The field runs from 35% of the width plus 10 pixels to 95% minus 5 pixels.
				startTimeTextForm.left = new FormAttachment(35, 10);
				startTimeTextForm.right = new FormAttachment(95, -5);
				startTimeText.setLayoutData(startTimeTextForm);

				Label endTimeLabel = new Label(traceMarkShell, SWT.NONE);
				endTimeLabel.setText("End Time:");
				FormData endTimeLabelForm = new FormData();
				endTimeLabelForm.top = new FormAttachment(30, 5);
				endTimeLabelForm.left = new FormAttachment(5, 5);
				endTimeLabel.setLayoutData(endTimeLabelForm);

				final Text endTimeText = new Text(traceMarkShell, SWT.SINGLE | SWT.BORDER | SWT.WRAP);
				endTimeText.setText(markedTrace != null ? Long.toString(markedTrace.getMarkEnd()) : "");
				FormData endTimeTextForm = new FormData();
				endTimeTextForm.top = new FormAttachment(30, 5);
				endTimeTextForm.left = new FormAttachment(35, 10);
				endTimeTextForm.right = new FormAttachment(95, -5);
				endTimeText.setLayoutData(endTimeTextForm);

				Button okButton = new Button(traceMarkShell, SWT.PUSH);
				okButton.setText("OK");
				FormData okButtonForm = new FormData();
				okButtonForm.bottom = new FormAttachment(100, -5);
				okButtonForm.right = new FormAttachment(95, -5);
				okButton.setLayoutData(okButtonForm);
				okButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// With no trace loaded, OK only closes the window.
						if (markedTrace != null) {
							String startText = startTimeText.getText();
							String endText = endTimeText.getText();
							try {
								// Both fields must parse as long values. Input such as "12a"
								// throws NumberFormatException, which is caught, so the window
								// stays open with the text as typed.
								long start = Long.parseLong(startText);
								long end   = Long.parseLong(endText);
								// The window is closed before mark runs, and only once both
								// numbers have parsed.
								traceMarkShell.close();
								markedTrace.mark(start, end);
								viewer.setInput(markedTrace);
								viewer.refresh();
								// Marking resets the highlight checkbox to unchecked.
								highlightAction.setChecked(false);
							}
							catch (NumberFormatException exception) {
							}
						}
						else {
							traceMarkShell.close();
						}
					}
				});
				traceMarkShell.open();
			}
		};		
		// ハイライト用のアイコンをレジストリから取得する
		ImageRegistry reg = Activator.getDefault().getImageRegistry();
		// The descriptor under the key that Activator.initializeImageRegistry registered.
		ImageDescriptor highlightIcon = reg.getDescriptor("TraceAnalyzer.HIGHLIGHT_UNIQUE_IMAGE");
		// For a check-box action, JFace toggles the checked state before run is called, so
		// isChecked already gives the new state.
		highlightAction = new Action("Highlight Unique Methods", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				// With no trace loaded, a click only toggles the checkbox.
				if (markedTrace != null) {
					if (isChecked()) {
						markedTrace.setHighlightUniqueMethods(true);
						viewer.setInput(markedTrace);
						viewer.refresh();
					}
					else {
						markedTrace.setHighlightUniqueMethods(false);
						viewer.setInput(markedTrace);
						viewer.refresh();
					}
				}
			}
		};
		// The icon is set here because the constructor used takes a style instead of an image.
		highlightAction.setImageDescriptor(highlightIcon);		
	}

	private void createToolBar() {
		IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
		mgr.add(openAction);
		mgr.add(markAction);
		mgr.add(highlightAction);
	}
	
	/**
	 * The highlight action is added only to the toolbar, not to the menu.
	 */
	private void createMenuBar() {
		IMenuManager mgr = getViewSite().getActionBars().getMenuManager();
		mgr.add(openAction);
		mgr.add(markAction);
	}

	/**
	 * ビューにフォーカスを設定する
	 */
	@Override
	public void setFocus() {
		viewer.getTree().setFocus();
	}
	
	/**
	 * ワークスペース上でクラスが存在するプロジェクトを探す
	 * 
	 * @param projectPath クラスが置いてあるパス
	 */
	private IJavaProject findJavaProject(String projectPath) {
		IJavaProject javaProject = null;
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] projects = root.getProjects();
		for (IProject project : projects) {
			// The first project whose location holds the path, compared folder by folder, wins.
			// Returns null when none matches; projectPath must not be null.
			if (project.getLocation().isPrefixOf(IPath.fromOSString(projectPath))) {
				javaProject = JavaCore.create(project);
				break;
			}
		}
		return javaProject;
	}
	
	/**
	 * Javaエディタを開き、メソッドが実装されている箇所を表示する
	 * 
	 * @param javaProject クラスファイルが入っているプロジェクト
	 * @param className クラス名
	 * @param methodSignature メソッドのシグネチャ
	 */
	private void openInJavaEditor(IJavaProject javaProject, String className, String methodSignature) {
		try {
			// findType searches the project for the name. When the type is not found, the method
			// returns without opening an editor.
			IType type = javaProject.findType(className);
			if (type == null)
				return;
			IEditorPart editor = JavaUI.openInEditor(type);
			// For local and member types the editor opens on the class but no method is revealed.
			if (!type.isLocal() && !type.isMember()) {
				// トップレベルクラスの場合にのみ動作する
				// The simple name before "(": "public C.m(int)" gives "m", "public C()" gives "C".
				String methodName = methodSignature.substring(0, methodSignature.indexOf('('));
				methodName = methodName.substring(Math.max(methodName.lastIndexOf('.'), methodName.lastIndexOf(' ')) + 1);
				for (IMethod method : type.getMethods()) {
					// Matches on that simple name. Overloads are revealed in turn, so the last one
					// in getMethods order stays in view.
					if (methodName.equals(method.getElementName())) {
						JavaUI.revealInEditor(editor, (IJavaElement) method);
					}
				}
			}
		}
		catch (PartInitException | JavaModelException e) {
			// Errors are only printed, and the view is left as it was.
			e.printStackTrace();
		}
	}
}
