/*
 * Callbacks from a JCLCl for resource lookups, .jcl loads and package definitions.
 */
package jcl.loader;

import java.util.jar.Manifest;

public interface LoadListener {

	public void loadedResource(String name);
	
	public void loadedClass(String name);

	public void loadedPackage(String name, Manifest manifest);
	
}
