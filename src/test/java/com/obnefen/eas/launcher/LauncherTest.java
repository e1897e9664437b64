/*
 * Runs com.obnefen.eas.launcher.Launcher as a separate java process whose class path holds only
 * the Launcher's classes, so the application classes built here load only through paths given to
 * the Launcher. compile writes two small programs to a temporary directory once and compiles them.
 * jar packs Main with an optional Main-Class, and run starts the process and collects its exit
 * code and output. The tests cover the -classpath and -jar forms, a jar without Main-Class, wrong
 * arguments and the order of shutdown hooks.
 */
package com.obnefen.eas.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the Launcher as a program on classes that are not on the JVM's class path. */
class LauncherTest {

	@TempDir
	static Path dir;
	static File classes;

	/**
	 * Main prints its arguments joined by commas, then the simple class names of the thread's
	 * context class loader and of its own loader, so the output shows which loader ran it.
	 */
	static final String APP = "package app; public class Main { public static void main(String[] a) {"
			+ " System.out.println(String.join(\",\", a) + \" \" + Thread.currentThread().getContextClassLoader().getClass().getSimpleName()"
			+ " + \" \" + Main.class.getClassLoader().getClass().getSimpleName()); } }";

	/**
	 * Hooks registers three at order 3, a throwing hook and one at 1, and removed and two at 2,
	 * then removes removed; the expected output one, two, three shows that order numbers decide,
	 * that the throw stops no later hook, and that removed never runs.
	 */
	static final String HOOKS = "package app; import com.obnefen.eas.launcher.Launcher; public class Hooks {"
			+ " public static void main(String[] a) {"
			+ " Launcher.addOrderedShutdownHook(() -> System.out.println(\"three\"), 3);"
			+ " Launcher.addOrderedShutdownHook(() -> { throw new RuntimeException(\"boom\"); }, 1);"
			+ " Launcher.addOrderedShutdownHook(() -> System.out.println(\"one\"), 1);"
			+ " Runnable removed = () -> System.out.println(\"removed\");"
			+ " Launcher.addOrderedShutdownHook(removed, 2);"
			+ " Launcher.addOrderedShutdownHook(() -> System.out.println(\"two\"), 2);"
			+ " Launcher.removeOrderedShutdownHook(removed); } }";

	@BeforeAll
	static void compile() throws IOException {
		classes = dir.resolve("classes").toFile();
		Path src = dir.resolve("src/app");
		Files.createDirectories(src);
		Files.write(src.resolve("Main.java"), APP.getBytes(StandardCharsets.UTF_8));
		Files.write(src.resolve("Hooks.java"), HOOKS.getBytes(StandardCharsets.UTF_8));
		// Hooks imports Launcher, so the Launcher classes go on the compiler's class path; a
		// return code of 0 means both files compiled.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
				"-cp", launcherClasses(), src.resolve("Main.java").toString(), src.resolve("Hooks.java").toString());
		assertEquals(0, rc);
	}

	static String launcherClasses() {
		// The location of Launcher's code, a class directory or a jar, serves as the class path
		// for both the compiler and the child process.
		return new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
	}

	static File jar(String name, String mainClass) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (mainClass != null) {
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
		}
		File jar = dir.resolve(name).toFile();
		// Given to the constructor, the manifest is written first as META-INF/MANIFEST.MF, where
		// the -jar form looks for Main-Class.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			// Only Main goes into the jar, since the -jar tests run nothing else.
			out.putNextEntry(new JarEntry("app/Main.class"));
			out.write(Files.readAllBytes(new File(classes, "app/Main.class").toPath()));
		}
		return jar;
	}

	static String[] run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				launcherClasses(), "com.obnefen.eas.launcher.Launcher"));
		cmd.addAll(Arrays.asList(args));
		// Both streams are read to their end before waitFor, so the exit code is taken once the
		// child has finished writing.
		Process p = new ProcessBuilder(cmd).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		// Element 0 is the exit code as text, 1 the trimmed standard output, and 2 the error
		// output, which the asserts show when they fail.
		return new String[] { String.valueOf(p.waitFor()), out.trim(), err };
	}

	@Test
	void classpathFormRunsMainThroughJarClassLoader() throws Exception {
		// The missing jar comes first on the path, and Main must still load from the directory
		// after it; JarClassLoader twice means Main is loaded by that loader and that loader is
		// also the thread's context loader.
		String[] r = run("-classpath", dir.resolve("missing.jar") + File.pathSeparator + classes, "app.Main", "x", "y");
		assertEquals("0", r[0], r[2]);
		assertEquals("x,y JarClassLoader JarClassLoader", r[1]);
	}

	@Test
	void jarFormTakesMainClassFromManifest() throws Exception {
		String[] r = run("-jar", jar("app.jar", "app.Main").getPath(), "x", "y");
		assertEquals("0", r[0], r[2]);
		assertEquals("x,y JarClassLoader JarClassLoader", r[1]);
	}

	@Test
	void jarWithoutMainClassIsReported() throws Exception {
		// The jar has no Main-Class, so the Launcher must exit with a nonzero code and report that
		// it cannot find the main class.
		String[] r = run("-jar", jar("nomain.jar", null).getPath());
		assertNotEquals("0", r[0]);
		assertTrue(r[2].contains("Cannot find main class in"), r[2]);
	}

	@Test
	void wrongArgumentsPrintUsage() throws Exception {
		// No arguments and the unknown option -run both count as wrong usage and must print the
		// usage line on the error stream.
		for (String[] args : new String[][] { {}, { "-run", "x" } }) {
			String[] r = run(args);
			assertNotEquals("0", r[0]);
			assertTrue(r[2].startsWith("usage: java com.obnefen.eas.launcher.Launcher -jar foo.jar"), r[2]);
		}
	}

	@Test
	void shutdownHooksRunInOrderWithoutRemovedOnes() throws Exception {
		String[] r = run("-classpath", classes.getPath(), "app.Hooks");
		assertEquals("0", r[0], r[2]);
		// Splitting on \R accepts any line ending, so the check holds on any platform.
		assertEquals(Arrays.asList("one", "two", "three"), Arrays.asList(r[1].split("\\R")));
	}
}
