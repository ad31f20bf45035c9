/*
 * Starts an embedded Tomcat whose web app loader class is JCLWl. It checks that a class present
 * only as an encoded ".jcl" entry in WEB-INF/lib/cms.jar gets loaded, and that it is defined by a
 * JCLCl rather than by the web app loader.
 */
package jcl.loader;

import static org.junit.Assert.*;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JCLWlTest {

	// Fixture served to the webapp only as WEB-INF/lib/cms.jar!/jcl/loader/JCLWlTest$Web.jcl
	public static class Web {}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void webappLoadsJclClassFromListedJarInWebInfLib() throws Exception {
		File docBase = tmp.newFolder("web app");
		JCLClTest.jar(tmp.newFolder("web app", "WEB-INF", "lib"), "cms.jar", "JCLWlTest$Web.jcl");
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(tmp.newFolder("tomcat").getPath());
		// Port 0 lets the system pick a free port.
		tomcat.setPort(0);
		Context context = tomcat.addContext("", docBase.getPath());
		WebappLoader loader = new WebappLoader();
		loader.setLoaderClass("jcl.loader.JCLWl");
		context.setLoader(loader);
		tomcat.start();
		try {
			ClassLoader webappLoader = context.getLoader().getClassLoader();
			assertTrue(webappLoader instanceof JCLWl);
			assertTrue(webappLoader.loadClass("jcl.loader.JCLWlTest$Web").getClassLoader() instanceof JCLCl);
		} finally {
			// Stopping and destroying in finally keeps the server's threads and port from
			// outliving a failed assertion.
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
