/*
 * Background thread that requests the given URL and reads the whole response line by line,
 * discarding it, so the request runs to completion without a browser. Any failure is only logged
 * under the plugin's id.
 */
package de.galdenia.prod.sunbow.cocoon.debug;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RequestThread extends Thread
{
	private String url = null;
	public RequestThread(String url)
	{
		super("Request-Thread");
		this.url = url;
	}

	public void run()
	{
		try
		{
			URL urlObj = new URL(url);

			BufferedReader in = new BufferedReader(new InputStreamReader(urlObj.openStream()));

			while (in.readLine() != null);

			in.close();
		}
		catch (Exception e)
		{
			CocoonPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR,CocoonPlugin.getPlugin().getBundle().getSymbolicName(), 0, "Exception in RequesThread", e));
		}
	}
}
