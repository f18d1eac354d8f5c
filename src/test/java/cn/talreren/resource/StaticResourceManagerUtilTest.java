/*
 * Tests StaticResourceManagerUtil with the built-in classpath and local managers. Each test
 * initialises the registry, works through its static methods and relies on the @After hook to shut
 * everything down, because the registry is process-wide state shared between tests. The tests
 * cover refusal outside the registry's life, repeated init, read-only classpath resources,
 * reading, listing and deleting local files, and the rules for accepted URLs.
 */
package cn.talreren.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.talreren.resource.classpath.ClasspathResourceManager;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.exception.ResourceLifecycleException;
import cn.talreren.resource.exception.ResourceNotFoundException;
import cn.talreren.resource.exception.ResourceNotSupportException;
import cn.talreren.resource.local.LocalFileResourceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StaticResourceManagerUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs after every test so the next one starts with no registered managers. Some tests already
	 * call shutdownAll themselves, so a second call must do no harm.
	 */
	@After
	public void shutdown() {
		StaticResourceManagerUtil.shutdownAll();
	}

	/**
	 * fail raises AssertionError, which is an Error rather than an Exception. The catch below
	 * therefore cannot swallow it, and a call that throws nothing still fails the test.
	 */
	static void assertThrows(Class<? extends Exception> expected, Callable<?> call) {
		try {
			call.call();
			fail("expected " + expected.getSimpleName());
		} catch (Exception e) {
			assertTrue("got " + e, expected.isInstance(e));
		}
	}

	@Test
	public void initRegistersBuiltInManagersOnceAndRefusesCallsOutsideItsLife() throws Exception {
		final ResourceURL url = new ResourceURL("classpath://conf/test.properties");
		// Before initResourceManager nothing is registered, and every call is refused with a
		// lifecycle error.
		assertThrows(ResourceLifecycleException.class, () -> StaticResourceManagerUtil.get(url, String.class));

		StaticResourceManagerUtil.initResourceManager(new Properties());
		ResourceManager<String> classpath = StaticResourceManagerUtil.getResourceManager("classpath");
		ResourceManager<String> local = StaticResourceManagerUtil.getResourceManager("local");
		assertTrue(classpath instanceof ClasspathResourceManager);
		assertTrue(local instanceof LocalFileResourceManager);
		// An empty Properties names no config folder, so no ZooKeeper manager is created.
		assertNull(StaticResourceManagerUtil.getResourceManager("zk"));

		// A second init keeps the existing managers; assertSame checks that the very same instance
		// comes back.
		StaticResourceManagerUtil.initResourceManager(new Properties());
		assertSame(classpath, StaticResourceManagerUtil.getResourceManager("classpath"));
		// A protocol that no manager claims is reported as unsupported, not as missing.
		assertThrows(ResourceNotSupportException.class, () -> StaticResourceManagerUtil.get(new ResourceURL("ftp://host/a.txt"), String.class));

		StaticResourceManagerUtil.shutdownAll();
		// After shutdownAll the registry refuses calls again, exactly as it did before init.
		assertThrows(ResourceLifecycleException.class, () -> StaticResourceManagerUtil.exists(url));
	}

	@Test
	public void initWithConfigFolderSkipsUnsupportedFiles() throws Exception {
		File conf = tmp.newFolder("conf");
		// One file has an extension init does not recognise and the other has none. Init has to
		// skip both without failing and without creating managers.
		Files.write(new File(conf, "notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(conf, "noextension").toPath(), "x".getBytes(StandardCharsets.UTF_8));
		Properties props = new Properties();
		// Points init at the folder as its configuration directory.
		props.setProperty(ResourceConstants.RESOURCE_CONFIG_PATH_KEY, conf.getAbsolutePath());

		StaticResourceManagerUtil.initResourceManager(props);

		assertEquals("STARTED", StaticResourceManagerUtil.getState().name());
		assertNull(StaticResourceManagerUtil.getResourceManager("zk"));
	}

	@Test
	public void classpathResourcesAreReadOnly() throws Exception {
		StaticResourceManagerUtil.initResourceManager(new Properties());
		final ResourceURL url = new ResourceURL("classpath://conf/test.properties");

		Resource<String> resource = StaticResourceManagerUtil.get(url, String.class);

		// The content is the whole file read as text, trailing newline included.
		assertEquals("greeting=hello classpath\n", resource.get());
		assertEquals("test.properties", resource.getName());
		assertTrue(StaticResourceManagerUtil.exists(url));
		// For a missing classpath file, exists answers false, while get throws
		// ResourceNotFoundException for the same address.
		assertFalse(StaticResourceManagerUtil.exists(new ResourceURL("classpath://conf/missing.properties")));
		assertThrows(ResourceNotFoundException.class, () -> StaticResourceManagerUtil.get(new ResourceURL("classpath://conf/missing.properties"), String.class));
		// set, add and delete are all refused for classpath resources. The lambdas return null
		// because a Callable must return a value.
		assertThrows(ResourceNotSupportException.class, () -> {
			StaticResourceManagerUtil.set(resource);
			return null;
		});
		assertThrows(ResourceNotSupportException.class, () -> {
			StaticResourceManagerUtil.add(resource);
			return null;
		});
		assertThrows(ResourceNotSupportException.class, () -> StaticResourceManagerUtil.delete(url));
	}

	@Test
	public void localFilesAreReadListedAndDeleted() throws Exception {
		StaticResourceManagerUtil.initResourceManager(new Properties());
		File folder = tmp.newFolder("local");
		File a = new File(folder, "a.conf");
		Files.write(a.toPath(), "key=value".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, "b.conf").toPath(), "b".getBytes(StandardCharsets.UTF_8));
		ResourceURL aURL = new ResourceURL("local://" + a.getAbsolutePath());

		assertEquals("key=value", StaticResourceManagerUtil.get(aURL, String.class).get());
		// getChildren is reached through the manager rather than the static facade. The results
		// are compared as a set because the listing order is not fixed.
		List<ResourceURL> children = StaticResourceManagerUtil.getResourceManager("local").getChildren(new ResourceURL("local://" + folder.getAbsolutePath()));
		HashSet<String> childUrls = new HashSet<String>();
		for (ResourceURL child : children) {
			childUrls.add(child.getUrl());
		}
		assertEquals(new HashSet<String>(Arrays.asList(aURL.getUrl(), "local://" + folder.getAbsolutePath() + "/b.conf")), childUrls);

		assertTrue(StaticResourceManagerUtil.exists(aURL));
		// delete returns true and removes the file from disk. After that, exists is false and get
		// throws not-found.
		assertTrue(StaticResourceManagerUtil.delete(aURL));
		assertFalse(a.exists());
		assertFalse(StaticResourceManagerUtil.exists(aURL));
		assertThrows(ResourceNotFoundException.class, () -> StaticResourceManagerUtil.get(aURL, String.class));
	}

	@Test
	public void urlRules() throws LOResourceException {
		// A manager built directly, outside the registry, can check addresses without being
		// started.
		ResourceManager<String> classpath = new ClasspathResourceManager(new ResourceAttrs());
		assertTrue(classpath.isSupport(new ResourceURL("classpath://conf/a-b_c.properties")));
		assertFalse(classpath.isSupport(new ResourceURL("local://conf/a.properties")));
		// Hyphens and underscores in the file name are accepted but a space is not. "classpath:"
		// without the double slash is refused, and so is the empty address.
		assertFalse(classpath.isSupport(new ResourceURL("classpath://conf/a b.properties")));
		assertFalse(classpath.isSupport(new ResourceURL("classpath:conf/a.properties")));
		assertFalse(classpath.isSupport(new ResourceURL("")));

		// These static helpers need no initialised registry.
		assertEquals("zk", LoResourceUtils.getResourceType("zk://app/db.url"));
		assertEquals("/etc/app/a.conf", LoResourceUtils.getResourceRealURL("local:///etc/app/a.conf"));
	}
}
