/*
 * Checks JCLCl, a class loader that takes only some of its parent's jars plus the jars under
 * catalina.home's shared/lib, defines their classes itself and leaves every other class to the
 * parent. Each case writes real jars into a temporary folder with jar(), which copies compiled
 * fixtures in either as plain ".class" entries or as XOR-encoded ".jcl" entries. In most cases the
 * loader's parent has a null parent, so the fixtures can be reached only through those jars.
 */
package jcl.loader;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JCLClTest {

	// Fixtures: the cache is static and keyed by name, so each case loads classes of its own.
	public static class Child {}
	public static class Parent {}
	public static class Decoded { public String toString() { return "decoded"; } }
	public static class Packaged {}
	public static class Heard {}
	public static class Raced {}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a jar with a manifest. An entry "X.class" holds the fixture jcl.loader.X as compiled,
	 * "X.jcl" holds it XORed as JCLCl.findClass undoes it.
	 */
	static File jar(File dir, String name, String... entries) throws Exception {
		File file = new File(dir, name);
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
		for (String entry : entries) {
			// Dropping the extension means "X.jcl" and "X.class" both read X.class from the test
			// classpath next to this class.
			String base = entry.substring(0, entry.lastIndexOf('.'));
			byte[] bytes = Files.readAllBytes(new File(JCLClTest.class.getResource(base + ".class").toURI()).toPath());
			if (entry.endsWith(".jcl")) {
				for (int i = 0; i < bytes.length; i++) {
					// The key is the low byte of 0xffff XOR the entry length, so it depends only
					// on the size: for 500 bytes that is 0xFE0B, and the cast keeps 0x0B. XORing
					// again with the same key restores the bytes, because the length does not
					// change.
					bytes[i] = (byte)(bytes[i] ^ (0xffff ^ bytes.length));
				}
			}
			// Entries go under jcl/loader/ so that their paths match the fixtures' package.
			out.putNextEntry(new JarEntry("jcl/loader/" + entry));
			out.write(bytes);
		}
		out.close();
		return file;
	}

	@Test
	public void gathersListedJarsFromParentAndSharedLib() throws Exception {
		// The space in the folder name tests how jar paths become URLs.
		File dir = tmp.newFolder("with space");
		File cms = jar(dir, "cms.jar");
		File other = jar(dir, "other.jar");
		File home = tmp.newFolder("home");
		File mcr = jar(tmp.newFolder("home", "shared", "lib"), "mcr.jar");
		// Set before construction and cleared right after, because construction is where
		// shared/lib is found, and later cases must not see the property.
		System.setProperty("catalina.home", home.getPath());
		JCLCl loader = new JCLCl(new URLClassLoader(new URL[] {cms.toURI().toURL(), other.toURI().toURL()}));
		System.clearProperty("catalina.home");
		// other.jar must be left out. The parent's URLs are escaped through toURI, while
		// File.toURL leaves the space unescaped, so the loader has to yield the unescaped form.
		assertEquals(Arrays.asList(cms.toURL(), mcr.toURL()), Arrays.asList(loader.getURLs()));
	}

	@Test
	public void listedJarsChildFirstOthersFromParent() throws Exception {
		File dir = tmp.newFolder("with space");
		URLClassLoader parent = new URLClassLoader(new URL[] {jar(dir, "cms.jar", "JCLClTest$Child.class").toURI().toURL(),
			jar(dir, "other.jar", "JCLClTest$Parent.class").toURI().toURL()}, null);
		JCLCl loader = new JCLCl(parent);
		Class child = loader.loadClass("jcl.loader.JCLClTest$Child");
		// A class from a listed jar is defined by JCLCl itself. The static cache makes a repeat
		// call and a second loader over the same parent return the same Class.
		assertSame(loader, child.getClassLoader());
		assertSame(child, loader.loadClass("jcl.loader.JCLClTest$Child"));
		assertSame(child, new JCLCl(parent).loadClass("jcl.loader.JCLClTest$Child"));
		// A class found only in an unlisted jar comes from the parent.
		assertSame(parent, loader.loadClass("jcl.loader.JCLClTest$Parent").getClassLoader());
	}

	@Test
	public void threadsLoadingOneListedClassGetOneDefinition() throws Exception {
		final JCLCl loader = new JCLCl(new URLClassLoader(new URL[0], null));
		loader.addFile(jar(tmp.getRoot(), "cms.jar", "JCLClTest$Raced.class"));
		final CountDownLatch both = new CountDownLatch(2);
		// Holds the first thread inside findClass until the other one gets there too, or a second passes.
		loader.addLoadListener(new LoadListener() {
			public void loadedResource(String name) {}
			public void loadedClass(String name) {}
			public void loadedPackage(String name, Manifest manifest) {
				both.countDown();
				try { both.await(1, TimeUnit.SECONDS); } catch (InterruptedException e) {}
			}
		});
		FutureTask other = new FutureTask(new Callable() {
			public Object call() throws Exception { return loader.loadClass("jcl.loader.JCLClTest$Raced"); }
		});
		new Thread(other).start();
		// Both threads must end up with one and the same Class object.
		assertSame(loader.loadClass("jcl.loader.JCLClTest$Raced"), other.get());
	}

	@Test
	public void decodesJclClassesElseClassNotFound() throws Exception {
		JCLCl loader = new JCLCl(new URLClassLoader(new URL[0], null));
		loader.addFile(jar(tmp.getRoot(), "cms.jar", "JCLClTest$Decoded.jcl"));
		Class decoded = loader.loadClass("jcl.loader.JCLClTest$Decoded");
		assertSame(loader, decoded.getClassLoader());
		// Running the fixture's own toString shows that the decoded bytes form the real class.
		assertEquals("decoded", decoded.newInstance().toString());
		try {
			// No entry exists for Missing, so the lookup must end in ClassNotFoundException.
			loader.loadClass("jcl.loader.JCLClTest$Missing");
			fail();
		} catch (ClassNotFoundException expected) {
		}
	}

	@Test
	public void listenersHearUntilRemoved() throws Exception {
		final ArrayList heard = new ArrayList();
		LoadListener listener = new LoadListener() {
			public void loadedResource(String name) { heard.add("resource " + name); }
			public void loadedClass(String name) { heard.add("class " + name); }
			public void loadedPackage(String name, Manifest manifest) { heard.add("package " + name); }
		};
		JCLCl loader = new JCLCl(new URLClassLoader(new URL[0], null));
		loader.addFile(jar(tmp.getRoot(), "cms.jar", "JCLClTest$Packaged.class", "JCLClTest$Heard.jcl"));
		loader.addLoadListener(listener);
		loader.loadClass("jcl.loader.JCLClTest$Packaged");
		loader.loadClass("jcl.loader.JCLClTest$Heard");
		// containsAll is used because the loader may report more events than these three.
		assertTrue(heard.containsAll(Arrays.asList("resource jcl/loader/JCLClTest$Packaged.class",
			"package jcl.loader", "class jcl.loader.JCLClTest$Heard")));
		loader.remLoadListener(listener);
		heard.clear();
		// After removal, even a direct findResource must report nothing.
		loader.findResource("jcl/loader/JCLClTest$Packaged.class");
		assertTrue(heard.isEmpty());
	}
}
