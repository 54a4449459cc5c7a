/*
 * Checks that each of the named sunBow bundles is installed and ACTIVE once the workbench is up,
 * that the core plug-in instance exists, and that the preference dialog opened on the core page
 * selects a page titled "sunBow" before the dialog is closed.
 */
package de.galdenia.prod.sunbow.tests;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.eclipse.core.runtime.Platform;

import de.galdenia.prod.sunbow.core.CorePlugin;

/**
 * J1: the five plug-ins start with the workbench and the sunBow preference page opens.
 */
public class CoreTest extends SunBowTest {

	static final String[] BUNDLES = { "core", "webapp", "xml", "log", "cocoon" };

	public void testPluginsActiveAndPreferencePageOpens() throws Exception {
		for (int i = 0; i < BUNDLES.length; i++) {
			Bundle bundle = Platform.getBundle("de.galdenia.prod.sunbow." + BUNDLES[i]);
			check(bundle != null, BUNDLES[i] + " not installed");
			// The bundle name is put in front of both sides, so a failure names the bundle
			// together with its actual state number.
			checkEquals(BUNDLES[i] + " " + Bundle.ACTIVE, BUNDLES[i] + " " + bundle.getState());
		}
		check(CorePlugin.getPlugin() != null, "no core plug-in instance");
		final Shell shell = openPreferences("de.galdenia.prod.sunbow.core.SunBowPreferencePage");
		ui(new UI() {
			public void run() {
				// JFace windows store themselves as their shell's data, so the dialog comes from
				// the shell that openPreferences found.
				PreferenceDialog dialog = (PreferenceDialog) shell.getData();
				checkEquals("sunBow", dialog.getSelectedPage() == null ? null : ((org.eclipse.jface.preference.IPreferencePage) dialog.getSelectedPage()).getTitle());
				dialog.close();
			}
		});
	}
}
