package de.galdenia.prod.sunbow.tests;

import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the test classes inside the started workbench (their public void test* methods, each on a
 * new instance, off the UI thread), prints one line a test and the closing line
 * "N passed, N failed", writes them to the file named by -Dsunbow.test.results and closes the
 * workbench and the run.
 */
public class TestRunner implements IStartup {

	static final Class[] TESTS = {
		CoreTest.class,
		WebAppTest.class,
		XmlEditorTest.class,
		XmlActionsTest.class,
		LogTest.class,
		CocoonTest.class,
	};

	public void earlyStartup() {
		StringBuffer out = new StringBuffer();
		int passed = 0;
		int failed = 0;
		for (int c = 0; c < TESTS.length; c++) {
			Method[] methods = TESTS[c].getMethods();
			for (int m = 0; m < methods.length; m++) {
				if (!methods[m].getName().startsWith("test") || methods[m].getParameterTypes().length > 0)
					continue;
				String name = TESTS[c].getName().substring(TESTS[c].getName().lastIndexOf('.') + 1) + "." + methods[m].getName();
				try {
					runWithTimeout(TESTS[c].newInstance(), methods[m]);
					passed++;
					line(out, "PASS " + name);
				} catch (Throwable t) {
					if (t instanceof InvocationTargetException)
						t = t.getCause();
					failed++;
					StringBuffer trace = new StringBuffer(t.toString());
					StackTraceElement[] frames = t.getStackTrace();
					for (int f = 0; f < frames.length; f++)
						if (frames[f].getClassName().startsWith("de.galdenia"))
							trace.append("\n\tat ").append(frames[f]);
					line(out, "FAIL " + name + ": " + trace);
				}
			}
		}
		line(out, passed + " passed, " + failed + " failed");
		try {
			FileWriter writer = new FileWriter(System.getProperty("sunbow.test.results"));
			writer.write(out.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				PlatformUI.getWorkbench().close();
			}
		});
		// the framework stays up after the workbench closes: end the run
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
		}
		System.exit(0);
	}

	/** Runs the test in a thread of its own; one that hangs (on a dialog, say) fails after 2 minutes */
	private static void runWithTimeout(final Object test, final Method method) throws Throwable {
		final Throwable[] error = new Throwable[1];
		Thread thread = new Thread("sunBow test") {
			public void run() {
				try {
					try {
						method.invoke(test, new Object[0]);
					} finally {
						((SunBowTest) test).tearDown();
					}
				} catch (Throwable t) {
					error[0] = t;
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		thread.join(120000);
		if (thread.isAlive()) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					Shell[] shells = Display.getDefault().getShells();
					for (int i = 0; i < shells.length; i++)
						if (shells[i].getParent() != null)
							shells[i].close();
				}
			});
			thread.join(20000);
			throw new AssertionError("timed out");
		}
		if (error[0] != null)
			throw error[0];
	}

	private static void line(StringBuffer out, String text) {
		System.out.println(text);
		out.append(text).append('\n');
	}
}
