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

	/** A new open project, made in one workspace operation as the new project wizard does */
	protected IProject project(String name) throws CoreException {
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		ResourcesPlugin.getWorkspace().run(new org.eclipse.core.resources.IWorkspaceRunnable() {
			public void run(org.eclipse.core.runtime.IProgressMonitor monitor) throws CoreException {
				if (!project.exists())
					project.create(null);
				project.open(null);
			}
		}, null);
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

	/** A view part of the workbench (the HTTP test view), as the part of an action */
	public static org.eclipse.ui.IViewPart viewPart() throws Exception {
		final org.eclipse.ui.IViewPart[] view = new org.eclipse.ui.IViewPart[1];
		ui(new UI() {
			public void run() throws Exception {
				view[0] = page().showView("de.galdenia.prod.sunbow.webapp.httptest.UrlView");
			}
		});
		return view[0];
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Opens the preference dialog on the page, as Window > Preferences does, and returns its shell */
	public static Shell openPreferences(final String pageId) throws Exception {
		uiLater(new UI() {
			public void run() {
				org.eclipse.ui.dialogs.PreferencesUtil.createPreferenceDialogOn(null, pageId, null, null).open();
			}
		});
		return waitForShell("Preferences");
	}

	/** Opens the property dialog of the resource on the page, as Properties does, and returns its shell */
	public static Shell openProperties(final IResource resource, final String pageId) throws Exception {
		uiLater(new UI() {
			public void run() {
				org.eclipse.ui.dialogs.PreferencesUtil.createPropertyDialogOn(null, resource, pageId, null, null).open();
			}
		});
		return waitForShell("Properties for " + resource.getName());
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
		// let the work that opened the shell go on to its end
		ui(new UI() {
			public void run() {
			}
		});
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

	/** Fills the field that follows the label "label:" (a text, or a check box with "true") */
	public static void fill(final Shell shell, final String label, final String value) throws Exception {
		ui(new UI() {
			public void run() {
				ArrayList labels = controls(shell, org.eclipse.swt.widgets.Label.class);
				for (int i = 0; i < labels.size(); i++) {
					org.eclipse.swt.widgets.Label l = (org.eclipse.swt.widgets.Label) labels.get(i);
					if (!l.getText().equals(label + ":"))
						continue;
					Control[] siblings = l.getParent().getChildren();
					for (int s = 0; s < siblings.length - 1; s++)
						if (siblings[s] == l) {
							Control field = siblings[s + 1];
							if (field instanceof Composite)
								field = ((Composite) field).getChildren()[0];
							if (field instanceof org.eclipse.swt.widgets.Text)
								((org.eclipse.swt.widgets.Text) field).setText(value);
							else if (field instanceof org.eclipse.swt.widgets.Combo)
								((org.eclipse.swt.widgets.Combo) field).setText(value);
							else
								((Button) field).setSelection("true".equals(value));
							return;
						}
				}
				throw new AssertionError("no field " + label);
			}
		});
	}

	/** Calls a method of the object that the test can't see, as its own class does */
	public static Object call(Object target, String method) throws Exception {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Method m = c.getDeclaredMethod(method, new Class[0]);
				m.setAccessible(true);
				return m.invoke(target, new Object[0]);
			} catch (NoSuchMethodException e) {
				// look in the super class
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Reads a field of the object that the test can't see */
	public static Object field(Object target, String name) throws Exception {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Waits up to 10 s for a file of the file system */
	public static void waitForFile(java.io.File file, boolean exists) throws Exception {
		for (int i = 0; i < 100 && file.exists() != exists; i++)
			Thread.sleep(100);
	}

	/** Reads a file of the file system */
	public static String read(java.io.File file) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(file.toPath()));
	}

	/** A new empty folder of the file system */
	public static java.io.File tempDir() throws Exception {
		return java.nio.file.Files.createTempDirectory("sunbow").toFile();
	}

	/** Presses the button without waiting, for a button that opens a modal dialog */
	public static void pressLater(final Shell shell, final String label) {
		uiLater(new UI() {
			public void run() {
				button(shell, label).notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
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
