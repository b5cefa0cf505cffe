/*
 * Prepares a throwaway OSGi setup before starting it. It writes the fragment manifest, copies the
 * bundle list from config.ini while dropping the APAPoC entries, and clears the workspace and
 * configuration folders. It then installs and resolves host and fragment, finds the test classes,
 * and hands a Runnable through a static field to the test application. After the application ends
 * and the framework shuts down, it returns the collected results, and fails if there are none.
 */
package com.lanvovik.apapoc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;
import static org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder.request;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The one class Surefire runs. It starts Equinox in this JVM with the bundles of target/rcp,
 * installs target/classes as the APAPoC bundle and target/test-classes as its fragment, and runs
 * every other test class, loaded through the bundle, with a nested JUnit Platform launcher while
 * the application's workbench runs (PluginTestSession, the fragment's test application). Each
 * result comes back as a DynamicTest.
 */
public class EquinoxBridgeTest {

	/**
	 * The DynamicTests are built only after the whole Equinox run has ended. Each one just
	 * rethrows the failure captured during that run, or passes.
	 */
	@TestFactory
	List<DynamicTest> pluginTests() throws Exception {
		File rcp = new File(System.getProperty("rcp.dir"));
		File target = rcp.getParentFile();
		File classes = new File(target, "classes");
		File testClasses = new File(target, "test-classes");
		// Fragment-Host: APAPoC attaches the test classes to the host bundle so that they load
		// through its class loader. The manifest is rewritten on each run.
		File manifest = new File(testClasses, "META-INF/MANIFEST.MF");
		manifest.getParentFile().mkdirs();
		Files.writeString(manifest.toPath(), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: APAPoC.tests;singleton:=true\nBundle-Version: 1.0.0\nFragment-Host: APAPoC\n");

		Properties config = new Properties();
		try (Reader reader = new FileReader(new File(rcp, "configuration/config.ini"))) {
			config.load(reader);
		}
		List<String> bundles = new ArrayList<>();
		// APAPoC entries are skipped because the plug-in is installed from target/classes below.
		// Other entries are made absolute against rcp/plugins; for example, reference:file:a.jar
		// becomes reference:file:<rcp>/plugins/a.jar.
		for (String entry : config.getProperty("osgi.bundles").split(",")) {
			if (!entry.contains("APAPoC")) {
				bundles.add(entry.replace("reference:file:", "reference:file:" + new File(rcp, "plugins").getAbsolutePath() + "/"));
			}
		}
		// Deleted so that each run starts with an empty instance area.
		File workspace = new File(target, "test-workspace");
		deleteTree(workspace.toPath());
		// a configuration of an earlier run keeps that run's plug-in registry
		File configuration = new File(target, "test-configuration");
		deleteTree(configuration.toPath());
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.bundles", String.join(",", bundles));
		properties.put("osgi.bundles.defaultStartLevel", "4");
		properties.put("osgi.install.area", rcp.toURI().toString());
		properties.put("osgi.instance.area", workspace.toURI().toString());
		properties.put("osgi.configuration.area", configuration.toURI().toString());
		properties.put("osgi.clean", "true");
		properties.put("eclipse.application", "APAPoC.tests");
		properties.put("eclipse.product", "APAPoC.product");
		// With osgi.noShutdown set, the framework stays up after the application returns, so the
		// finally block's shutdown is what stops it.
		properties.put("osgi.noShutdown", "true");
		// parentClassloader and the bootdelegation list make JUnit, opentest4j and apiguardian
		// resolve from this JVM's class path. That way the nested launcher and the test classes
		// loaded through the bundle share one copy of the annotation and assertion types.
		properties.put("osgi.parentClassloader", "app");
		properties.put("org.osgi.framework.bootdelegation", "org.junit.*,org.opentest4j.*,org.apiguardian.*");
		properties.put("org.slf4j.simpleLogger.defaultLogLevel", "warn");
		EclipseStarter.setInitialProperties(properties);
		// startup brings the framework up but does not run the application; EclipseStarter.run
		// below does that.
		BundleContext context = EclipseStarter.startup(new String[0], null);

		List<DynamicTest> results = new ArrayList<>();
		try {
			Bundle host = context.installBundle("reference:" + classes.toURI());
			Bundle fragment = context.installBundle("reference:" + testClasses.toURI());
			// Resolving host and fragment together attaches the fragment before any class is
			// loaded through the host.
			context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(List.of(host, fragment));
			List<DiscoverySelector> selectors = new ArrayList<>();
			try (Stream<Path> files = Files.walk(testClasses.toPath())) {
				// Sorting the walk gives the selectors, and so the discovery order, a stable
				// sequence between runs.
				for (Path file : (Iterable<Path>) files.sorted()::iterator) {
					String name = testClasses.toPath().relativize(file).toString();
					// Skips nested and anonymous classes (any name with $) and this class itself,
					// which would otherwise be run again inside the platform. For example,
					// com/lanvovik/apapoc/HelpTest.class becomes com.lanvovik.apapoc.HelpTest.
					if (name.endsWith("Test.class") && !name.contains("$") && !name.contains(getClass().getSimpleName())) {
						// host.loadClass is used because the test classes are visible only through
						// the host once the fragment is attached.
						selectors.add(selectClass(host.loadClass(name.replace(".class", "").replace('/', '.'))));
					}
				}
			}
			TestExecutionListener listener = new TestExecutionListener() {
				@Override
				public void executionFinished(TestIdentifier test, TestExecutionResult result) {
					// Records every test, plus any container that did not succeed, so that a
					// class-level setup failure still appears as a result.
					if (test.isTest() || result.getStatus() != TestExecutionResult.Status.SUCCESSFUL) {
						// Shortens the unique id. For example,
						// [engine:junit-jupiter]/[class:a.BTest]/[method:m()] becomes a.BTest/m().
						String name = test.getUniqueId().replaceAll("\\[[a-z-]+:", "").replace("]", "").replace("junit-jupiter/", "");
						Throwable failure = result.getThrowable().orElse(null);
						// The failure is captured now and thrown only when JUnit runs this
						// DynamicTest after the platform has shut down.
						results.add(DynamicTest.dynamicTest(name, () -> {
							if (failure != null) throw failure;
						}));
					}
				}
			};
			// StartTest (@Order) first, while the window's own start waits at the logon dialog
			Runnable tests = () -> LauncherFactory.create().execute(request().selectors(selectors)
					.configurationParameter("junit.jupiter.testclass.order.default", "org.junit.jupiter.api.ClassOrderer$OrderAnnotation").build(), listener);
			// The field must be set before run starts the application. It is set through the
			// host's loader so that it reaches the same PluginTestSession class the application
			// uses.
			host.loadClass("com.lanvovik.apapoc.PluginTestSession").getField("tests").set(null, tests);
			// Blocks until the application exits, which is when the nested launcher has finished.
			EclipseStarter.run(null);
		} finally {
			// Runs even when installing or running fails, so the framework never outlives the
			// test.
			EclipseStarter.shutdown();
		}
		// an application that cannot start never reaches postStartup, where the tests run
		assertFalse(results.isEmpty(), "no plug-in test ran");
		// Results keep the order in which executionFinished reported them.
		return results;
	}

	/**
	 * Reverse order lists each entry after its contents, so a directory is already empty when its
	 * delete runs. A missing path is skipped.
	 */
	private static void deleteTree(Path path) throws Exception {
		if (Files.exists(path)) {
			try (Stream<Path> files = Files.walk(path)) {
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
	}
}
