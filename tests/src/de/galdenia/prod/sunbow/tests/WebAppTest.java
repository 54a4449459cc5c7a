/*
 * Checks the webapp plugin through its actions, dialogs and stored state. The project property
 * page stores the deploy and webapp directories. The change tracker records added, changed and
 * removed files for each tracked project, and keeps them across store and load. Deploy and
 * CopyFile copy files into a project's deploy directory and clear what they copied. The URL view
 * sends a request with a parameter to a local HTTP server and gets its tree back when it reopens.
 * The helpers webProject, kind and deploy set up a tracked project, read a path's recorded change
 * from the plugin's shared ChangedResources, and start Deploy the way its menu does.
 */
package de.galdenia.prod.sunbow.tests;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.galdenia.prod.sunbow.core.PluginBase;
import de.galdenia.prod.sunbow.webapp.WebAppPlugin;
import de.galdenia.prod.sunbow.webapp.deploy.ChangedResources;
import de.galdenia.prod.sunbow.webapp.deploy.CopyFile;
import de.galdenia.prod.sunbow.webapp.deploy.Deploy;
import de.galdenia.prod.sunbow.webapp.httptest.UrlView;

/**
 * J2-J6: deployment settings, change tracking, deploy, copy to the deploy dir, HTTP test view.
 */
public class WebAppTest extends SunBowTest {

	/**
	 * Makes a project count as a webapp by storing a deploy directory and the webapp folder "web".
	 * The change-tracking test shows that projects without a deploy dir are not recorded, so tests
	 * that read recorded changes build their projects here.
	 */
	private IProject webProject(String name, File deployDir) throws Exception {
		IProject p = project(name);
		PluginBase.setPersistentProperty(WebAppPlugin.getPlugin(), p, WebAppPlugin.PROP_DEPLOY_DIR, deployDir.getPath());
		PluginBase.setPersistentProperty(WebAppPlugin.getPlugin(), p, WebAppPlugin.PROP_WEBAPP_DIR, "web");
		return p;
	}

	/**
	 * Returns the IResourceDelta kind recorded for a project-relative path such as "web/a.html".
	 * It returns -1 when the project has no map or the path has no entry, which is what the deploy
	 * tests expect once a file has been deployed.
	 */
	private static int kind(IProject p, String path) {
		HashMap map = WebAppPlugin.getPlugin().getChangedResources().projectResources(p);
		ChangedResources.Item item = map == null ? null : (ChangedResources.Item) map.get(path);
		return item == null ? -1 : item.kind;
	}

	/** Runs Deploy on the project, as its context menu does */
	private void deploy(final IProject p) throws Exception {
		// Deploy opens a dialog that the caller then finds with waitForShell and answers, so it is
		// started with uiLater instead of ui.
		final IViewPart part = viewPart();
		final Deploy deploy = new Deploy();
		uiLater(new UI() {
			public void run() {
				// The part is set before the selection and both come before run, the order the
				// workbench uses for a contributed action; null stands in for the IAction in each
				// call.
				deploy.setActivePart(null, part);
				deploy.selectionChanged(null, new StructuredSelection(p));
				deploy.run(null);
			}
		});
	}

	public void testProjectPropertyPageStoresDirectories() throws Exception {
		final IProject p = project("j2");
		file(p, "web/index.html", "<html/>");
		final Shell shell = openProperties(p, "de.galdenia.prod.sunbow.webapp.ProjectPropertyPage");
		// The trailing slash typed here is dropped on storing: the check below expects
		// "/tmp/deploy-j2".
		fill(shell, "Deployment root directory", "/tmp/deploy-j2/");
		fill(shell, "Webapp-Directory", "web");
		press(shell, "Apply and Close");
		waitClosed(shell);
		checkEquals("/tmp/deploy-j2", PluginBase.getPersistentProperty(WebAppPlugin.getPlugin(), p, WebAppPlugin.PROP_DEPLOY_DIR));
		checkEquals("web", WebAppPlugin.getWebappDirectory(p));
		// shown again
		final Shell again = openProperties(p, "de.galdenia.prod.sunbow.webapp.ProjectPropertyPage");
		// Reopening the page shows whether it reads the stored value back into one of its Text
		// fields.
		ui(new UI() {
			public void run() {
				java.util.ArrayList texts = controls(again, Text.class);
				boolean shown = false;
				// The flags are ORed, so any single field holding the stored directory is enough
				// to pass.
				for (int i = 0; i < texts.size(); i++)
					shown |= ((Text) texts.get(i)).getText().equals("/tmp/deploy-j2");
				check(shown, "deploy dir not shown");
				again.close();
			}
		});
	}

	public void testChangesRecordedStoredAndReloaded() throws Exception {
		// The project needs a deploy dir, or its changes would not be recorded.
		IProject p = webProject("j3", tempDir());
		IFile f = file(p, "web/a.html", "one");
		// This non-ASCII name is only checked after the store and load below, to show that such
		// keys survive persistence.
		file(p, "web/gr\u00fcn.html", "green");
		// The first write of a new file records ADDED, and a second write of the same file turns
		// it into CHANGED.
		checkEquals(new Integer(IResourceDelta.ADDED), new Integer(kind(p, "web/a.html")));
		file(p, "web/a.html", "two");
		checkEquals(new Integer(IResourceDelta.CHANGED), new Integer(kind(p, "web/a.html")));
		// A file created and deleted at once is kept as REMOVED rather than dropped.
		file(p, "web/b.html", "b").delete(true, null);
		checkEquals(new Integer(IResourceDelta.REMOVED), new Integer(kind(p, "web/b.html")));
		// a project without a deploy dir is not tracked
		IFile other = file(project("j3other"), "x.txt", "x");
		check(WebAppPlugin.getPlugin().getChangedResources().projectResources(other.getProject()) == null, "untracked project recorded");

		// A fresh ChangedResources loads what the plugin's instance stored, so the checks below
		// test the saved form and not the live map.
		WebAppPlugin.getPlugin().getChangedResources().store();
		ChangedResources reloaded = new ChangedResources();
		reloaded.load();
		check(((ChangedResources.Item) reloaded.projectResources(p).get("web/a.html")).kind == IResourceDelta.CHANGED, "not reloaded");
		check(((ChangedResources.Item) reloaded.projectResources(p).get("web/b.html")).kind == IResourceDelta.REMOVED, "removal not reloaded");
		check(reloaded.projectResources(p).get("web/gr\u00fcn.html") != null, "non-ASCII name not reloaded: " + reloaded.projectResources(p).keySet());
		check(f.exists(), "file lost");

		// a removed project drops its entries
		p.delete(true, true, null);
		check(WebAppPlugin.getPlugin().getChangedResources().projectResources(p) == null, "entries of a removed project kept");
	}

	public void testDeployCopiesChangedAndDeletesRemoved() throws Exception {
		final File deployDir = tempDir();
		final IProject p = webProject("j4", deployDir);
		// The deploy dir already holds gone.html, so Deploy has to delete it for the REMOVED
		// entry.
		new File(deployDir, "web").mkdirs();
		java.nio.file.Files.write(new File(deployDir, "web/gone.html").toPath(), "old".getBytes());
		file(p, "web/a.html", "new content");
		file(p, "web/gone.html", "x").delete(true, null);
		// This file lies outside the webapp folder: it is recorded but not offered, and it stays
		// ADDED after the deploy.
		file(p, "src/Main.java", "class Main {}");
		deploy(p);
		final Shell shell = waitForShell("sunShine Deployment");
		ui(new UI() {
			public void run() {
				// only the files under the webapp folder are listed
				checkEquals(new Integer(2), new Integer(((Table) controls(shell, Table.class).get(0)).getItemCount()));
			}
		});
		// "All" marks every listed entry before Deploy runs.
		press(shell, "All");
		press(shell, "Deploy");
		waitClosed(shell);
		// The test waits for the copied file instead of assuming it exists once the dialog has
		// closed.
		waitForFile(new File(deployDir, "web/a.html"), true);
		checkEquals("new content", read(new File(deployDir, "web/a.html")));
		check(!new File(deployDir, "web/gone.html").exists(), "removed file still deployed");
		// Deployed entries leave the tracker (kind -1), while the untouched src entry keeps ADDED.
		checkEquals(new Integer(-1), new Integer(kind(p, "web/a.html")));
		checkEquals(new Integer(-1), new Integer(kind(p, "web/gone.html")));
		checkEquals(new Integer(IResourceDelta.ADDED), new Integer(kind(p, "src/Main.java")));
	}

	public void testDeployWithNothingRecordedSaysSo() throws Exception {
		// The project has no deploy dir, so nothing is recorded; Deploy then shows a "sunBow"
		// message, and the test passes once that appears and is dismissed.
		final IProject p = project("j4none");
		deploy(p);
		press(waitForShell("sunBow"), "OK");
	}

	public void testCopyFileToDeployDir() throws Exception {
		File deployDir = tempDir();
		IProject p = webProject("j5", deployDir);
		IFile a = file(p, "web/a.html", "A");
		IFile b = file(p, "web/img/b.gif", "B");
		// a file of another project goes to that project's deploy dir
		File otherDir = tempDir();
		IProject other = webProject("j5other", otherDir);
		IFile c = file(other, "web/c.html", "C");
		final IViewPart part = viewPart();
		final CopyFile copy = new CopyFile();
		// The selection mixes files of two projects, so each file has to go to its own project's
		// deploy dir.
		final StructuredSelection selection = new StructuredSelection(new Object[] { a, b, c });
		// This runs through ui and opens no dialog, and the files are read right after it returns
		// without any wait.
		ui(new UI() {
			public void run() {
				copy.setActivePart(null, part);
				copy.selectionChanged(null, selection);
				copy.run(null);
			}
		});
		checkEquals("A", read(new File(deployDir, "web/a.html")));
		checkEquals("B", read(new File(deployDir, "web/img/b.gif")));
		checkEquals("C", read(new File(otherDir, "web/c.html")));
		check(!new File(deployDir, "web/c.html").exists(), "copied into the first project's deploy dir");
		// Copying a file clears its recorded change, as Deploy does.
		checkEquals(new Integer(-1), new Integer(kind(p, "web/a.html")));
	}

	public void testHttpRequestWithParametersIsSentAndKept() throws Exception {
		// A one-element array lets the server's handler thread hand the received path and query
		// back to the test.
		final String[] query = new String[1];
		// Port 0 lets the system choose a free port on loopback, and the base URL below reads that
		// port back; the backlog 0 leaves the queue length to the system.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// URI.getQuery decodes percent escapes but not '+'. A form-encoded value "sun bow"
				// therefore arrives here as "q=sun+bow".
				query[0] = ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery();
				byte[] body = "<html><body>hi</body></html>".getBytes();
				ex.getResponseHeaders().set("Content-Type", "text/html");
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			final UrlView view = (UrlView) viewPart();
			// typed without the trailing slash
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
			uiLater(new UI() {
				public void run() {
					view.addBase();
				}
			});
			Shell shell = waitForShell("Add Base URL");
			fill(shell, "Base URL", base);
			press(shell, "OK");
			uiLater(new UI() {
				public void run() {
					view.addRequest();
				}
			});
			shell = waitForShell("Add Request");
			// The field label carries the base URL with its slash, so it is built from base.
			fill(shell, "URL (" + base + "/)", "page");
			// With "false" the reply is shown in the "Cocoon Test" dialog rather than written for
			// a browser.
			fill(shell, "Open browser", "false");
			press(shell, "OK");
			final TreeViewer tree = (TreeViewer) field(view, "view");
			final Object[] request = new Object[1];
			ui(new UI() {
				public void run() {
					// The new request is the selected element right after Add Request; it is kept
					// so that it can be selected again before the request is performed.
					request[0] = ((org.eclipse.jface.viewers.IStructuredSelection) tree.getSelection()).getFirstElement();
				}
			});
			uiLater(new UI() {
				public void run() {
					view.addParameter();
				}
			});
			shell = waitForShell("Add Request Parameter");
			fill(shell, "Name", "q");
			fill(shell, "Value", "sun bow");
			press(shell, "OK");
			uiLater(new UI() {
				public void run() throws Exception {
					// performRequest opens the reply dialog, which is why this block runs through
					// uiLater.
					tree.setSelection(new StructuredSelection(request[0]));
					call(view, "performRequest");
				}
			});
			press(waitForShell("Cocoon Test"), "OK");
			checkEquals("/app/page?q=sun+bow", query[0]);

			// edited to open the browser, the reply is written for the browser to show
			uiLater(new UI() {
				public void run() throws Exception {
					tree.setSelection(new StructuredSelection(request[0]));
					call(view, "edit");
				}
			});
			shell = waitForShell("Edit Request");
			fill(shell, "Open browser", "true");
			press(shell, "OK");
			waitClosed(shell);
			// The page is deleted first, so the read below proves that this request wrote it.
			File page = new File(System.getProperty("java.io.tmpdir"), "httptest.html");
			page.delete();
			// With the browser option set no dialog is expected, so the request runs through ui.
			ui(new UI() {
				public void run() throws Exception {
					call(view, "performRequest");
				}
			});
			checkEquals("<html><body>hi</body></html>", read(page));

			// the tree comes back when the view opens again
			ui(new UI() {
				public void run() throws Exception {
					// Hiding the view and asking for it again through viewPart makes a new
					// UrlView, which has to rebuild its tree from what the old one saved.
					page().hideView(view);
				}
			});
			final UrlView reopened = (UrlView) viewPart();
			ui(new UI() {
				public void run() throws Exception {
					TreeViewer t = (TreeViewer) field(reopened, "view");
					t.expandAll();
					// The root item is the base with "/" appended, and its child is the relative
					// request "page".
					checkEquals(base + "/", t.getTree().getItem(0).getText());
					checkEquals("page", t.getTree().getItem(0).getItem(0).getText());
				}
			});
			// remove it again
			ui(new UI() {
				public void run() throws Exception {
					TreeViewer t = (TreeViewer) field(reopened, "view");
					t.setSelection(new StructuredSelection(t.getTree().getItem(0).getData()));
					call(reopened, "remove");
					checkEquals(new Integer(0), new Integer(t.getTree().getItemCount()));
					// Once the only base is removed nothing is selected, so Add Request has to be
					// disabled.
					check(!((org.eclipse.jface.action.Action) field(reopened, "addRequestAction")).isEnabled(), "Add Request enabled after Remove");
					page().hideView(reopened);
				}
			});
			// nothing to select in the new view: no request can be added
			check(!((org.eclipse.jface.action.Action) field(viewPart(), "addRequestAction")).isEnabled(), "Add Request enabled without a base");
		} finally {
			server.stop(0);
		}
	}
}
