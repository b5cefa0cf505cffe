package com.lanvovik.apapoc;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the host stand-in of stubs/ on a free loopback port, from a copy of its data files that a
 * test may change.
 */
public class HostStandIn {

	public final File data;
	public final int port;
	private final Process process;
	private final List<String> log = Collections.synchronizedList(new ArrayList<>());

	/** @param tls nothing, or a keystore and its passphrase for TLS */
	public HostStandIn(String... tls) throws Exception {
		File basedir = new File(System.getProperty("basedir"));
		data = Files.createTempDirectory(target(), "host").toFile();
		for (File file : new File(basedir, "stubs/data").listFiles()) {
			Files.copy(file.toPath(), new File(data, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				new File(basedir, "stubs/ZosHostStandIn.java").getPath(), data.getPath(), "0"));
		command.addAll(List.of(tls));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = out.readLine();
		if (first == null || !first.startsWith("listening on ")) throw new IllegalStateException("stand-in: " + first);
		port = Integer.parseInt(first.substring("listening on ".length()));
		Thread reader = new Thread(() -> out.lines().forEach(log::add));
		reader.setDaemon(true);
		reader.start();
	}

	/** The build's target folder, for the files a test makes. */
	public static Path target() {
		return new File(System.getProperty("rcp.dir")).getParentFile().toPath();
	}

	/** Whether the stand-in logged that line, waiting a little for it. */
	public boolean logged(String line) {
		for (int i = 0; i < 50 && !log.contains(line); i++) Ui.sleep(100);
		return log.contains(line);
	}

	/** Replaces a line of a data file that starts with prefix. */
	public void change(String file, String prefix, String line) throws Exception {
		Path path = new File(data, file).toPath();
		List<String> lines = new ArrayList<>(Files.readAllLines(path));
		lines.replaceAll(l -> l.startsWith(prefix) ? line : l);
		Files.write(path, lines);
	}

	public void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
