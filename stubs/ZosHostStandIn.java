/*
 * Stand-in for the z/OS host, for tests and tries: NOT the host rebuilt. A small server on
 * loopback that answers the commands the APAPoC client sends, from the data files of a folder,
 * re-read for every request (so a file edited while it runs takes effect at once).
 *
 *   java stubs/ZosHostStandIn.java <dataDir> [port] [keystore keystorePass]
 *
 * Port 0 (the default) takes a free port; the first line printed is "listening on <port>". With a
 * keystore (PKCS12 or JKS, holding the server key) it speaks TLS.
 *
 * The wire format is the one described at the top of the client's internal/ApaSession: a request
 * is int length, type byte, command text; an answer is int length, int return code, an 80-byte
 * reason, then the data.
 *
 * Data files:
 *   host.properties   SYSTEMNAME, COMPATGUI and DLGUI ("(VVVRRRMMM,00FFF)")
 *   users.properties  TSO id = password
 *   stcs.txt          one STC a line, tab separated: id, version, job name, start date yyyyMMdd,
 *                     start time HHmmssSS, DSN HLQ, sysplex group, up (Y or N)
 *   observations.txt  tab separated, first line the field names: STC, then the names the client's
 *                     data/ObservationsList reads; one observation a line
 *   spm.txt           tab separated: STC, name, description
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ZosHostStandIn {

	static final int HEADER = 8;
	static final int REASON = 80;
	static final int STC_RECORD = 56;

	final File dataDir;

	ZosHostStandIn(File dataDir) {
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws Exception {
		ZosHostStandIn host = new ZosHostStandIn(new File(args[0]));
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		ServerSocket server;
		if (args.length > 3) {
			KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
			try (FileInputStream in = new FileInputStream(args[2])) {
				keys.load(in, args[3].toCharArray());
			}
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, args[3].toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			server = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} else {
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
		System.out.println("listening on " + server.getLocalPort());
		System.out.flush();
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> host.serve(socket)).start();
		}
	}

	/** One client session. */
	void serve(Socket socket) {
		String user = null;
		String stc = "";
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] request = new byte[in.readInt()];
				in.readFully(request);
				String command = new String(request, 1, request.length - 1, StandardCharsets.UTF_8);
				String verb = command.split(" ")[0];
				String arg = command.length() > verb.length() ? command.substring(verb.length() + 1) : "";
				log(verb.equals("START") ? command.substring(0, command.lastIndexOf(',')) : command);
				Answer answer;
				if (verb.equals("HANDSHAKE")) {
					Properties host = properties("host.properties");
					answer = ok("COMPATGUI=" + host.getProperty("COMPATGUI") + "\nDLGUI=" + host.getProperty("DLGUI") + "\n");
				} else if (verb.equals("START")) {
					String[] parts = arg.split(",", 4);
					String password = properties("users.properties").getProperty(parts[2]);
					if (password != null && password.equals(parts[3])) {
						user = parts[2];
						answer = ok("");
					} else {
						answer = new Answer(8, "Logon refused: id " + parts[2] + " or its password is not valid", "");
					}
				} else if (user == null) {
					answer = new Answer(12, "Not logged on", "");
				} else if (verb.equals("SIGNON")) {
					answer = arg.equals(user) ? ok("") : new Answer(8, "SIGNON " + arg + " does not match the logged-on id", "");
				} else if (verb.equals("PING")) {
					answer = ok("");
				} else if (verb.equals("GETHOSTPROPS")) {
					answer = ok("SYSTEMNAME=" + properties("host.properties").getProperty("SYSTEMNAME") + "\n");
				} else if (verb.equals("GETSTCLIST")) {
					answer = new Answer(0, "", stcList());
				} else if (verb.equals("CONNSTC")) {
					if (findStc(arg) != null) {
						stc = arg;
						answer = ok("");
					} else {
						answer = new Answer(8, "STC " + arg + " is not defined", "");
					}
				} else if (verb.equals("GETSTCPROPS")) {
					String[] record = findStc(arg);
					if (record == null || !record[7].equals("Y")) {
						answer = new Answer(8, "STC " + arg + " is not up", "");
					} else {
						answer = ok("STCID=" + record[0] + "\nVERSION=" + record[1] + "\nJOBNAME=" + record[2] + "\nDSNHLQ="
								+ record[5] + "\nSPXGNAME=" + record[6] + "\n");
					}
				} else if (verb.equals("GETSPMLIST")) {
					StringBuilder text = new StringBuilder();
					for (String[] row : rows("spm.txt")) {
						if (row[0].equals(arg)) text.append(row[1]).append('\t').append(row[2]).append('\n');
					}
					answer = ok(text.toString());
				} else if (verb.equals("GETOBSLIST")) {
					answer = ok(observations(arg.length() > 0 ? arg : stc));
				} else if (verb.equals("SHUTDOWN")) {
					log("SHUTDOWN from " + user + ", session ended");
					write(out, ok(""));
					return;
				} else {
					answer = new Answer(16, "Unknown command " + verb, "");
				}
				write(out, answer);
			}
		} catch (EOFException e) {
			log("session closed by the client");
		} catch (Exception e) {
			log("session ended: " + e);
		}
	}

	static class Answer {
		final int rc;
		final String reason;
		final byte[] data;

		Answer(int rc, String reason, String text) {
			this(rc, reason, text.getBytes(StandardCharsets.UTF_8));
		}

		Answer(int rc, String reason, byte[] data) {
			this.rc = rc;
			this.reason = reason;
			this.data = data;
		}
	}

	static Answer ok(String text) {
		return new Answer(0, "", text);
	}

	static void write(DataOutputStream out, Answer answer) throws IOException {
		byte[] reason = Arrays.copyOf(answer.reason.getBytes(StandardCharsets.UTF_8), REASON);
		for (int i = answer.reason.getBytes(StandardCharsets.UTF_8).length; i < REASON; i++) reason[i] = ' ';
		out.writeInt(HEADER + REASON + answer.data.length);
		out.writeInt(answer.rc);
		out.write(reason);
		out.write(answer.data);
		out.flush();
	}

	/** The STCs that are up: lse header (short type, int count, int record length), then the records. */
	byte[] stcList() throws IOException {
		List<String[]> up = new ArrayList<>();
		for (String[] row : rows("stcs.txt")) {
			if (row[7].equals("Y")) up.add(row);
		}
		ByteBuffer buffer = ByteBuffer.allocate(10 + up.size() * STC_RECORD);
		buffer.putShort((short) 1).putInt(up.size()).putInt(STC_RECORD);
		for (String[] row : up) {
			int start = buffer.position();
			buffer.put(field(row[0], 4)).put(field(row[1], 8)).put(field(row[2], 8));
			// date and time packed: their hex digits read as yyyyMMdd and HHmmssSS
			buffer.putInt(Integer.parseInt(row[3], 16)).putInt(Integer.parseInt(row[4], 16));
			buffer.put(field(row[5], 17)).put(field(row[6], 8));
			buffer.position(start + STC_RECORD);
		}
		return buffer.array();
	}

	static byte[] field(String text, int length) {
		byte[] bytes = Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), length);
		for (int i = Math.min(text.length(), length); i < length; i++) bytes[i] = ' ';
		return bytes;
	}

	/** The field-name line without the STC column, then the rows of that STC. */
	String observations(String stc) throws IOException {
		List<String> lines = Files.readAllLines(new File(dataDir, "observations.txt").toPath(), StandardCharsets.UTF_8);
		StringBuilder text = new StringBuilder(lines.get(0).substring(lines.get(0).indexOf('\t') + 1)).append('\n');
		for (String line : lines.subList(1, lines.size())) {
			if (line.startsWith(stc + "\t")) text.append(line.substring(stc.length() + 1)).append('\n');
		}
		return text.toString();
	}

	String[] findStc(String id) throws IOException {
		for (String[] row : rows("stcs.txt")) {
			if (row[0].equals(id)) return row;
		}
		return null;
	}

	List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
			if (line.length() > 0 && !line.startsWith("#")) rows.add(line.split("\t", -1));
		}
		return rows;
	}

	Properties properties(String name) throws IOException {
		Properties properties = new Properties();
		try (FileReader reader = new FileReader(new File(dataDir, name), StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}

	static synchronized void log(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
