/*
 * Loads classes from a fixed list of jar names, found among the parent loader's URLs and under
 * catalina.home's shared/lib, defining them itself rather than letting the parent do so. loadClass
 * sends a class to findClass when its .class resource lies in a listed jar. findClass first tries
 * the normal .class lookup, and otherwise reads a ".jcl" resource, transforms its bytes and
 * defines the class. Defined classes go into a static cache that all instances share. Registered
 * LoadListeners are told of resource lookups, .jcl class loads and package definitions.
 */
package jcl.loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.jar.Manifest;

public class JCLCl extends URLClassLoader {

	private ArrayList listeners = new ArrayList();

	/**
	 * Read buffer reused by every findClass call of this instance.
	 */
	private byte [] buffer = new byte[1024*1024];
	/**
	 * Matched with endsWith, so "ines-srv.jar" also matches a file named "xines-srv.jar".
	 */
	protected static final String[] jars = {"cms.jar","ims.jar","xmlps.jar","qet.jar",
		"config.jar","sipcti.jar","mcr.jar","cath.jar","cdv.jar","triples.jar",
		"mysh.jar","myshconf.jar","papi.jar","exp.jar",
		"conjoint.jar","cpanel.jar","ines-srv.jar","ines-gui.jar","poa_srv.jar",
		"export.jar", "ping_srv.jar", "exp-srv.jar", "exp-gui.jar",
		"ccipanel_srv.jar","dash_srv.jar","load-srv.jar","load-gui.jar","virtual-srv","ews-mail.jar"};

	public JCLCl() {
		this(ClassLoader.getSystemClassLoader());
	}

	public JCLCl(ClassLoader parent) {
		// Starts with no URLs, so the only search path is what addFile adds below.
		super(new URL[0],parent);
		System.out.println("JCLCl "+hashCode()+" with parent "+parent.getClass().getName());
		if (parent instanceof URLClassLoader) {
			URLClassLoader urlCl = (URLClassLoader)parent;
			URL[] urls = urlCl.getURLs();
			for (int i = 0; i < urls.length; i++) {
				// Decoding turns escapes such as %20 back into the characters of the real file
				// name.
				File file = new File(URLDecoder.decode(urls[i].getFile()));
				if (isJCL(file)) {
					addFile(file);
				}
			}
		}
		for (int j = 0; j < jars.length; j++) {
			// If catalina.home is unset the parent is null, and the path resolves against the
			// working directory.
			File jarFile = new File(System.getProperty("catalina.home"),"shared/lib/"+jars[j]);
			if (jarFile.exists()) {
				addFile(jarFile);
			}
		}
	}

	
	protected boolean isJCL(File file) {
		for (int j = 0; j < jars.length; j++) {
			if (file.getName().endsWith(jars[j])) {
			    return true;
			}
		}
		return false;
	}

	// Checks the jar part of a "jar:file:/...!/entry" resource URL
	protected boolean isJCL(URL url) {
		// For "jar:file:/opt/lib/cms.jar!/a/B.class" this gives
		// "file:/opt/lib/cms.jar!/a/B.class", which yields "opt/lib/cms.jar" below; a plain file:
		// URL lacks the prefix and returns false.
		String file = url.getFile();
		if (!file.startsWith("file:/")) {
			return false;
		}
		file = file.substring("file:/".length());
		file = file.substring(0,file.indexOf('!'));
		for (int j = 0; j < jars.length; j++) {
			if (file.endsWith(jars[j])) {
			    return true;
			}
		}
		return false;
	}
	
	protected Package definePackage(String name, Manifest manifest, URL url) throws IllegalArgumentException {
		// Listeners are told before the package is defined, so they hear of it even if defining
		// throws.
		fireLoadPackage(name,manifest);
		return super.definePackage(name,manifest,url);
	}
	
	/**
	 * Classes whose .class resource lies in a listed jar are defined here child-first, skipping
	 * the parent, through findClass and its cache; all others follow normal delegation.
	 */
	public Class loadClass(String name) throws ClassNotFoundException {
		if (cache.containsKey(name)) {
			return (Class)cache.get(name);
		}
		String resName = name.replace('.','/').concat(".class");
		// Searches only this loader's own URLs, never the parent's, and also notifies listeners.
		URL url = findResource(resName);
		if (url != null && isJCL(url)) {
			return findClass(name);
		}

		// Classes outside the listed jars get URLClassLoader's parent-first delegation.
		return super.loadClass(name);

	}
	
	public void addFile(File file) {
		try {
			System.out.println("addFile "+file.getPath());
			addURL(file.toURL());
		} catch (Exception e) {
			// A file that fails to convert is skipped after its trace is printed.
			e.printStackTrace();
		}
	}

	/**
	 * Static and keyed only by class name, so a class defined by any instance is returned by every
	 * instance.
	 * A Hashtable, as threads of all instances share it; findClass is synchronized, so that an
	 * instance never defines a class twice.
	 */
	private static Hashtable cache = new Hashtable();
	public synchronized Class findClass(String name) throws ClassNotFoundException {
		if (cache.containsKey(name)) {
			return (Class)cache.get(name);
		}
		try {
			// Plain .class lookup among this loader's URLs.
			Class clazz = super.findClass(name);
			cache.put(name,clazz);
			return clazz;
		} catch (ClassNotFoundException cnfe) {
			// com.x.Foo becomes com/x/Foo.jcl.
			String resName = name.replace('.','/').concat(".jcl");
			// getResource asks the parent first, so the .jcl file may come from outside this
			// loader's jars.
			URL url = getResource(resName);
			try {
				// Listeners hear of the load before the read, even if it then fails.
				fireLoadClass(name);
				InputStream is = url.openStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int read = 0;
				while ((read = is.read(buffer)) > 0) {
					baos.write(buffer,0,read);
				}
				byte[] bytes = baos.toByteArray();
				// decode the .jcl bytes with a key derived from their length
				for (int i = 0; i < bytes.length; i++) {
					// Only the low byte of the key survives the cast; for 1000 bytes, 0xffff ^
					// 0x3E8 = 0xFC17, so each byte is XORed with 0x17.
					bytes[i] = (byte)(bytes[i] ^ (0xffff ^ bytes.length));
				}
				Class clazz = defineClass(name,bytes,0,bytes.length);
				cache.put(name,clazz);
				is.close();
				baos.close();
				return clazz;
			} catch (Exception e) {
			}
			// After any failure in the fallback, the first exception from the .class lookup is the
			// one rethrown.
			throw cnfe;
		}
	}

	public URL findResource(String name) {
		fireLoadResource(name);
		return super.findResource(name);
	}


	public void addLoadListener(LoadListener listener) {
		listeners.add(listener);
	}

	public void remLoadListener(LoadListener listener) {
		listeners.remove(listener);
	}

	protected void fireLoadResource(String name) {
		for (int i = 0; i < listeners.size(); i++) {
			((LoadListener)listeners.get(i)).loadedResource(name);
		}	
	}

	protected void fireLoadClass(String name) {
		for (int i = 0; i < listeners.size(); i++) {
			((LoadListener)listeners.get(i)).loadedClass(name);
		}	
	}

	protected void fireLoadPackage(String name, Manifest manifest) {
		for (int i = 0; i < listeners.size(); i++) {
			((LoadListener)listeners.get(i)).loadedPackage(name,manifest);
		}	
	}

}
