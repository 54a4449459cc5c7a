/*
 * Drives the XML actions and checks their results. XMLValidator puts problem markers on the lines
 * the parser reports, and a DOCTYPE is resolved through the project's catalog. XSLTTransformer and
 * XMLUtils.transform write output, mark the file that caused an error and leave no file open. The
 * XSL trace steps through a stylesheet and stops at breakpoints. XSL and XML form a two-item
 * example that the tests share. The helpers run each action with an active part and a selection,
 * as its context menu would, and problems reads the markers on one file.
 */
package de.galdenia.prod.sunbow.tests;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;

import de.galdenia.prod.sunbow.xml.XMLUtils;
import de.galdenia.prod.sunbow.xml.actions.XMLValidator;
import de.galdenia.prod.sunbow.xml.actions.XSLTTransformer;
import de.galdenia.prod.sunbow.xml.xsltrace.StartAction;
import de.galdenia.prod.sunbow.xml.xsltrace.TraceView;
import de.galdenia.prod.sunbow.xml.xsltrace.Tracer;

/**
 * J8 validate XML, J9 XSLT transformation, J10 XSL trace.
 */
public class XmlActionsTest extends SunBowTest {

	static final String XSL = "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">\n"
		+ "<xsl:template match=\"/\">\n"
		+ "<html><xsl:apply-templates select=\"list/item\"/></html>\n"
		+ "</xsl:template>\n"
		+ "<xsl:template match=\"item\">\n"
		+ "<p><xsl:value-of select=\".\"/></p>\n"
		+ "</xsl:template>\n"
		+ "</xsl:stylesheet>\n";

	/**
	 * Two items, so the output holds "<p>one</p>" and "<p>two</p>", and the item template runs
	 * twice.
	 */
	static final String XML = "<list>\n<item>one</item>\n<item>two</item>\n</list>\n";

	/** Runs XSLT Transformation on the selection, as its context menu does */
	private void transform(final StructuredSelection selection) throws Exception {
		// The transformer opens its dialog, which the caller answers, so this runs through
		// uiLater.
		final IViewPart part = viewPart();
		uiLater(new UI() {
			public void run() {
				XSLTTransformer t = new XSLTTransformer();
				t.setActivePart(null, part);
				t.selectionChanged(null, selection);
				t.run(null);
			}
		});
	}

	/** Whether this process holds the file open */
	private static boolean isOpen(String path) throws Exception {
		// Each entry under /proc/self/fd is a symbolic link to a file this process holds open, and
		// its target is compared with the path as an exact string.
		java.io.File[] fds = new java.io.File("/proc/self/fd").listFiles();
		for (int i = 0; i < fds.length; i++)
			try {
				// A descriptor closed between listing and reading throws IOException and is
				// skipped.
				if (java.nio.file.Files.readSymbolicLink(fds[i].toPath()).toString().equals(path))
					return true;
			} catch (java.io.IOException e) {
				// closed meanwhile
			}
		return false;
	}

	private static IMarker[] problems(IFile f) throws Exception {
		// The search includes subtypes of the problem marker but only markers on the file itself.
		return f.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
	}

	private void validate(final IFile f) throws Exception {
		final IViewPart part = viewPart();
		// Validation opens no dialog here, so ui is used and the markers can be read right after.
		ui(new UI() {
			public void run() {
				XMLValidator v = new XMLValidator();
				v.setActivePart(null, part);
				v.selectionChanged(null, new StructuredSelection(f));
				v.run(null);
			}
		});
	}

	public void testValidateMarksErrorsWithLines() throws Exception {
		IProject p = project("j8");
		IFile ok = file(p, "ok.xml", XML);
		validate(ok);
		checkEquals(new Integer(0), new Integer(problems(ok).length));
		IFile broken = file(p, "broken.xml", "<a>\n<b>\n</a>\n");
		validate(broken);
		check(problems(broken).length > 0, "no marker");
		// the marker stands on the line the parser reports
		checkEquals(new Integer(3), problems(broken)[0].getAttribute(IMarker.LINE_NUMBER));
		IFile first = file(p, "first.xml", "<a></b>");
		validate(first);
		checkEquals(new Integer(1), problems(first)[0].getAttribute(IMarker.LINE_NUMBER));
	}

	public void testDoctypeValidatedThroughProjectCatalog() throws Exception {
		IProject p = project("j8dtd");
		IFile dtd = file(p, "note.dtd", "<!ELEMENT note (to)>\n<!ELEMENT to (#PCDATA)>\n");
		// The catalog maps the public id to the project's DTD. The system id in the DOCTYPE does
		// not point at that file, so the DTD applies only through the catalog entry.
		file(p, "catalog", "PUBLIC \"-//sunBow//DTD Note//EN\" \"" + dtd.getLocationURI() + "\"\n");
		String doctype = "<!-- <!DOCTYPE x> in a comment -->\n<!DOCTYPE note PUBLIC \"-//sunBow//DTD Note//EN\" \"http://localhost:1/note.dtd\">\n";
		IFile valid = file(p, "valid.xml", doctype + "<note><to>me</to></note>\n");
		// XMLUtils.validate returns true for a document the DTD accepts, and no marker may remain.
		check(XMLUtils.validate(valid), "valid file refused");
		checkEquals(new Integer(0), new Integer(problems(valid).length));
		IFile invalid = file(p, "invalid.xml", doctype + "<note><from>me</from></note>\n");
		validate(invalid);
		check(problems(invalid).length > 0, "DTD not applied");
		checkEquals(new Integer(3), problems(invalid)[0].getAttribute(IMarker.LINE_NUMBER));
	}

	public void testTransformSavesOutputAndMarksErrors() throws Exception {
		final IProject p = project("j9");
		final IFile xml = file(p, "in.xml", XML);
		final IFile xsl = file(p, "style.xsl", XSL);
		transform(new StructuredSelection(new Object[] { xml, xsl }));
		// The dialog title carries the source file's name.
		final Shell shell = waitForShell("XSLT-Transformer (in.xml)");
		fill(shell, "Filename", "out.html");
		ui(new UI() {
			public void run() {
				// The browser is switched off and saving into the project switched on, so the
				// result can be read from the workspace.
				button(shell, "Start Browser").setSelection(false);
				button(shell, "Save to project").setSelection(true);
			}
		});
		press(shell, "OK");
		waitClosed(shell);
		IFile out = p.getFile("out.html");
		// The output appears only after the dialog closes, so the test polls up to 100 times at
		// 100 ms, about ten seconds.
		for (int i = 0; i < 100 && !out.exists(); i++)
			Thread.sleep(100);
		check(out.exists(), "no output file");
		String content = new String(out.getContents().readAllBytes());
		check(content.indexOf("<p>one</p>") >= 0 && content.indexOf("<p>two</p>") >= 0, content);
		// no file stays open after a transformation
		String output = new java.io.File(tempDir(), "out.html").getPath();
		// XMLUtils.transform writes to a plain file path and returns true on success.
		check(XMLUtils.transform(xml, xsl, output), "not transformed");
		check(!isOpen(output) && !isOpen(xml.getLocation().toOSString()) && !isOpen(xsl.getLocation().toOSString()), "a file left open");

		// an error in the stylesheet marks the stylesheet; a broken source fails without a dialog
		IFile badXsl = file(p, "bad.xsl", "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">\n<xsl:template match=\"/\">\n</xsl:stylesheet>\n");
		check(!XMLUtils.transform(xml, badXsl, "/tmp/sunbow-j9.out"), "broken stylesheet transformed");
		check(problems(badXsl).length > 0, "no marker on the stylesheet");
		checkEquals(new Integer(3), problems(badXsl)[0].getAttribute(IMarker.LINE_NUMBER));
		IFile badXml = file(p, "bad.xml", "<list>\n<item>\n</list>\n");
		check(!XMLUtils.transform(badXml, xsl, output), "broken source transformed");
		check(problems(xsl).length == 0, "the stylesheet marked for an error of the source");
		check(problems(badXml).length > 0, "no marker on the source");
		checkEquals(new Integer(3), problems(badXml)[0].getAttribute(IMarker.LINE_NUMBER));
		check(!isOpen(output), "the output left open after a failed transformation");
	}

	public void testTransformDialogChecks() throws Exception {
		final IFile xml = file(project("j9b"), "in.xml", XML);
		transform(new StructuredSelection(xml));
		final Shell shell = waitForShell("XSLT-Transformer (in.xml)");
		// With only the source selected and no stylesheet chosen, OK is refused with an error
		// dialog titled "XSLT-Transformer".
		pressLater(shell, "OK");
		Shell error = waitForShell("XSLT-Transformer");
		press(error, "OK");
		// the stylesheet chooser confirmed with nothing checked
		new Thread() {
			public void run() {
				try {
					press(waitForShell("Resource Selection"), "OK");
				} catch (Exception e) {
					// the call below fails then
				}
			}
		}.start();
		ui(new UI() {
			public void run() throws Exception {
				// The dialog object is reached through the shell's data, and its method is called
				// reflectively.
				call(shell.getData(), "selectStylesheet");
			}
		});
		press(shell, "Cancel");
	}

	public void testTraceStepsThroughTheStylesheet() throws Exception {
		IProject p = project("j10");
		final IFile xml = file(p, "in.xml", XML);
		final IFile xsl = file(p, "style.xsl", XSL);
		// The file keeps the stylesheet header and only the item template, so the built-in root
		// template has to handle the document root.
		final IFile items = file(p, "items.xsl", XSL.substring(0, XSL.indexOf("<xsl:template")) + XSL.substring(XSL.indexOf("<xsl:template match=\"item\"")));
		final IViewPart part = viewPart();
		final TraceView[] view = new TraceView[1];
		// the perspective opened before any trace: nothing to start, and clicks do nothing
		ui(new UI() {
			public void run() throws Exception {
				// The trace perspective is opened before any input exists. Start has to be
				// disabled then, and a click with a null event must do nothing.
				org.eclipse.ui.PlatformUI.getWorkbench().showPerspective("de.galdenia.prod.sunbow.xml.xsltrace.perspective", page().getWorkbenchWindow());
				TraceView empty = (TraceView) page().findView("de.galdenia.prod.sunbow.xml.xsltrace.traceview");
				check(!((org.eclipse.jface.action.Action) field(empty, "startAction")).isEnabled(), "Start enabled without a trace");
				empty.mouseDown(null);
			}
		});
		ui(new UI() {
			public void run() throws Exception {
				StartAction start = new StartAction();
				start.setActivePart(null, part);
				start.selectionChanged(null, new StructuredSelection(new Object[] { xml, xsl }));
				// Starting with a source and a stylesheet switches to the trace perspective and
				// loads the stylesheet text into the tracer's document.
				start.run(null);
				checkEquals("de.galdenia.prod.sunbow.xml.xsltrace.perspective", page().getPerspective().getId());
				view[0] = (TraceView) page().findView("de.galdenia.prod.sunbow.xml.xsltrace.traceview");
				Tracer tracer = (Tracer) field(view[0], "tracer");
				checkEquals(XSL, tracer.getDocument().get());
				tracer.traceStart();
				check(((Boolean) call(tracer, "isRunning")).booleanValue(), "trace not running");
				tracer.traceStep();
				// One step is taken after start, then up to 30 more until the trace stops. "two"
				// in the result view shows that the second item was written.
				for (int i = 0; i < 30 && ((Boolean) call(tracer, "isRunning")).booleanValue(); i++)
					tracer.traceStep();
				ITextViewer result = (ITextViewer) field(page().findView("de.galdenia.prod.sunbow.xml.xsltrace.resultview"), "view");
				check(result.getDocument().get().indexOf("two") >= 0, result.getDocument().get());
				check(!((Boolean) call(tracer, "isRunning")).booleanValue(), "trace did not end");

				// a breakpoint on the line of the item template stops Start there, once for each item
				java.lang.reflect.Method add = Tracer.class.getDeclaredMethod("addBreakpoint", new Class[] { int.class });
				add.setAccessible(true);
				add.invoke(tracer, new Object[] { new Integer(5) });
				tracer.traceStart();
				// Start runs to the breakpoint, and the current step's line is 6, the value-of
				// inside the item template.
				checkEquals(new Integer(6), field(((java.util.List) field(tracer, "steps")).get(((Integer) field(tracer, "currentStepIndex")).intValue()), "line"));
				int first = ((Integer) field(tracer, "currentStepIndex")).intValue();
				tracer.traceStart();
				check(((Integer) field(tracer, "currentStepIndex")).intValue() > first, "Start did not go on to the next breakpoint");
				checkEquals(new Integer(6), field(((java.util.List) field(tracer, "steps")).get(((Integer) field(tracer, "currentStepIndex")).intValue()), "line"));
				tracer.traceTerminate();
				check(!((Boolean) call(tracer, "isRunning")).booleanValue(), "Terminate did not reset");
				// the built-in root template writes text before the first template of the stylesheet
				view[0].setInput(xml, items);
				tracer = (Tracer) field(view[0], "tracer");
				// Start must also run when the first output comes from the built-in root template
				// rather than from the stylesheet.
				tracer.traceStart();
				check(((Boolean) call(tracer, "isRunning")).booleanValue(), "trace not running");
				// The perspective is closed without saving or asking, so later tests start from
				// the usual one.
				page().closePerspective(page().getPerspective(), false, false);
			}
		});
	}

	public void testTraceNeedsBothFiles() throws Exception {
		final IFile xml = file(project("j10b"), "in.xml", XML);
		final IViewPart part = viewPart();
		uiLater(new UI() {
			public void run() {
				StartAction start = new StartAction();
				start.setActivePart(null, part);
				// Only the XML file is selected; Start answers with an "XSL Trace" message, which
				// the test waits for and dismisses.
				start.selectionChanged(null, new StructuredSelection(xml));
				start.run(null);
			}
		});
		press(waitForShell("XSL Trace"), "OK");
	}
}
