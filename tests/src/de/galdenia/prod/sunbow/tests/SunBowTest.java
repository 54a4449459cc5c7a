package de.galdenia.prod.sunbow.tests;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Helpers of the tests: checks, workspace files, and driving the UI from the test thread.
 */
public abstract class SunBowTest {

	protected ArrayList projects = new ArrayList();

	public void tearDown() throws Exception {
		ui(new UI() {
			public void run() throws Exception {
				Shell[] shells = Display.getDefault().getShells();
				for (int i = 0; i < shells.length; i++)
					if (shells[i] != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell() && shells[i].getParent() != null)
						shells[i].close();
				page().closeAllEditors(false);
			}
		});
		for (int i = 0; i < projects.size(); i++)
			((IProject) projects.get(i)).delete(true, true, null);
	}

	// ---- checks

	public static void check(boolean condition, String message) {
		if (!condition)
			throw new AssertionError(message);
	}

	public static void checkEquals(Object expected, Object actual) {
		if (expected == null ? actual != null : !expected.equals(actual))
			throw new AssertionError("expected <" + expected + "> but was <" + actual + ">");
	}

	// ---- workspace

	protected IProject project(String name) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists())
			project.create(null);
		project.open(null);
		projects.add(project);
		return project;
	}

	protected static IFile file(IProject project, String path, String content) throws CoreException {
		IFile file = project.getFile(path);
		for (IResource parent = file.getParent(); parent instanceof IFolder && !parent.exists(); parent = file.getParent()) {
			IFolder folder = (IFolder) parent;
			while (!folder.getParent().exists())
				folder = (IFolder) folder.getParent();
			folder.create(true, true, null);
		}
		if (file.exists())
			file.setContents(new ByteArrayInputStream(content.getBytes()), true, false, null);
		else
			file.create(new ByteArrayInputStream(content.getBytes()), true, null);
		return file;
	}

	// ---- UI

	/** Work to do on the UI thread */
	public interface UI {
		void run() throws Exception;
	}

	/** Runs the work on the UI thread and waits for it; its exceptions are thrown here */
	public static void ui(final UI work) throws Exception {
		final Exception[] error = new Exception[1];
		final Error[] fault = new Error[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					work.run();
				} catch (Exception e) {
					error[0] = e;
				} catch (Error e) {
					fault[0] = e;
				}
			}
		});
		if (error[0] != null)
			throw error[0];
		if (fault[0] != null)
			throw fault[0];
	}

	/** Starts the work on the UI thread without waiting, for work that opens a modal dialog */
	public static void uiLater(final UI work) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					work.run();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Waits up to 20 s for a shell with the title, and returns it */
	public static Shell waitForShell(final String title) throws Exception {
		final Shell[] found = new Shell[1];
		for (int i = 0; i < 200 && found[0] == null; i++) {
			ui(new UI() {
				public void run() {
					Shell[] shells = Display.getDefault().getShells();
					for (int s = 0; s < shells.length; s++)
						if (shells[s].isVisible() && title.equals(shells[s].getText()))
							found[0] = shells[s];
				}
			});
			if (found[0] == null)
				Thread.sleep(100);
		}
		check(found[0] != null, "no shell '" + title + "'");
		return found[0];
	}

	/** Waits for the shell to be gone */
	public static void waitClosed(final Shell shell) throws Exception {
		final boolean[] closed = new boolean[1];
		for (int i = 0; i < 200 && !closed[0]; i++) {
			ui(new UI() {
				public void run() {
					closed[0] = shell.isDisposed();
				}
			});
			if (!closed[0])
				Thread.sleep(100);
		}
		check(closed[0], "shell still open");
	}

	/** Finds a button by its label, mnemonics left out */
	public static Button button(Composite parent, String label) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Button && label.equals(((Button) children[i]).getText().replaceAll("&", "")))
				return (Button) children[i];
			if (children[i] instanceof Composite) {
				Button b = button((Composite) children[i], label);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** Presses the button of the shell, as a click does */
	public static void press(final Shell shell, final String label) throws Exception {
		ui(new UI() {
			public void run() {
				Button b = button(shell, label);
				check(b != null, "no button " + label);
				b.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
			}
		});
	}

	/** All controls of a kind below the parent */
	public static ArrayList controls(Composite parent, Class kind) {
		ArrayList result = new ArrayList();
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (kind.isInstance(children[i]))
				result.add(children[i]);
			if (children[i] instanceof Composite)
				result.addAll(controls((Composite) children[i], kind));
		}
		return result;
	}
}
