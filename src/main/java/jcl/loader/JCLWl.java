/*
 * Adapts Tomcat's web-application loader so that classes it cannot find are looked up through an
 * inner JCLCl. When started, it also hands that inner loader the webapp's own jars that are on the
 * list.
 */
package jcl.loader;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.loader.WebappClassLoader;

public class JCLWl extends WebappClassLoader {

	private JCLCl jclCl; 
	
	public JCLWl() {
		System.out.println("JCLWl "+hashCode());
		if (jclCl == null) {
			// The inner loader's parent is this loader, so its parent-first lookups come back
			// through loadClass here.
			jclCl = new JCLCl(this);
		}
	}

	public JCLWl(ClassLoader parent) {
		super(parent);
		System.out.println("JCLWl "+hashCode()+" with parent "+parent.getClass().getName());
		if (jclCl == null) {
			// Here the inner loader shares this loader's parent instead.
			jclCl = new JCLCl(parent);
		}
	}

	public Class loadClass(String name) throws ClassNotFoundException {
		try {
			return super.loadClass(name);
		} catch (ClassNotFoundException ce) {
			return jclCl.loadClass(name);
		}
	}

	public Class findClass(String name) throws ClassNotFoundException {
		try {
			return super.findClass(name);
		} catch (ClassNotFoundException ce) {
			return jclCl.findClass(name);
		}
	}

	public void start() throws LifecycleException {
		System.out.println("JCLWl.start "+hashCode());
		super.start();
		// Listed jars among the webapp's real jar files are added to the inner loader.
		for (int i = 0; i < jarFiles.length; i++) {
			if (jclCl.isJCL(jarRealFiles[i])) {
				jclCl.addFile(jarRealFiles[i]);
			}
		}
	}	
	
}
