package com.lanvovik.apapoc.internal;

import com.lanvovik.apapoc.ApaPocPlugin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * The session with the z/OS host, over TCP/IP, or TLS when setSsl turns it on.
 * <p>
 * Request: int length of the rest, one type byte ('C' for a command, or the type given to
 * sendSystemMessage), then the command text in UTF-8.
 * <p>
 * Answer: the bnet header (bnetHeaderOffset bytes: int length of the whole answer, int return
 * code), the tcpip header (tcpipHeaderOffset bytes: the reason text, blank padded), then the data.
 * GETSTCLIST data begins with the lse header (lseHeaderOffset bytes: short record type, int number
 * of records at 2, int record length at lseHeaderOffset_len) followed by the records that
 * data/StcList reads. Every other answer carries text lines, name=value where it gives properties.
 * <p>
 * Return codes: 0 good, 1 to 999 the host's own with its reason, RC_CONNECT_FAILED,
 * RC_CONNECTION_LOST, RC_NO_SAVED_ANSWER, RC_SYSTEM_MESSAGE_FAILED, RC_HOST_NEWER.
 * <p>
 * Every remote answer is saved whole as &lt;workspace&gt;/apaData/&lt;activeStc&gt;/&lt;COMMAND&gt;.txt,
 * COMMAND being the first word of the command; with the source "local" doCmdResp answers from
 * those files.
 */
public class ApaSession {

	public static final int RC_CONNECT_FAILED = 1001;
	public static final int RC_CONNECTION_LOST = 1002;
	public static final int RC_NO_SAVED_ANSWER = 1003;
	public static final int RC_SYSTEM_MESSAGE_FAILED = 1006;
	public static final int RC_HOST_NEWER = 1008;

	public static final int bnetHeaderOffset = 8;
	public static final int tcpipHeaderOffset = 80;
	public int lseHeaderOffset = 10;
	public int lseHeaderOffset_len = 6;

	public boolean sslOn = false;
	// host levels from the HANDSHAKE answer, "(VVVRRRMMM,00FFF)"
	public String COMPATGUI = "";
	public String DLGUI = "";
	public int doCmdResp_rc = 0;

	private Logger log = Logger.getLogger(this.getClass());

	private String doCmdResp_reason = "";
	private int returnCode = 0;
	private String reason = "";
	private String keystore = "";
	private String keystorePass = "";
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	public void setSsl(boolean on, String keystore, String keystorePass) {
		this.sslOn = on;
		this.keystore = keystore;
		this.keystorePass = keystorePass;
	}

	/**
	 * Connects to host:port, with TLS when sslOn; the keystore, when one is set, holds the
	 * certificates to trust. Returns 0 or RC_CONNECT_FAILED.
	 */
	public synchronized int startSession(String host, int port) {
		endSession();
		try {
			Socket plain = new Socket();
			plain.connect(new InetSocketAddress(host, port), 10000);
			socket = plain;
			if (sslOn) {
				SSLSocket ssl = (SSLSocket) sslContext().getSocketFactory().createSocket(plain, host, port, true);
				ssl.startHandshake();
				socket = ssl;
			}
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			return setResult(0, "");
		} catch (Exception e) {
			endSession();
			return setResult(RC_CONNECT_FAILED, "Connection to " + host + ":" + port + " failed: " + e.getMessage());
		}
	}

	private SSLContext sslContext() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		if (keystore.length() <= 0) {
			context.init(null, null, null);
			return context;
		}
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream stream = new FileInputStream(keystore)) {
			trusted.load(stream, keystorePass.toCharArray());
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(trusted);
		context.init(null, factory.getTrustManagers(), null);
		return context;
	}

	/**
	 * Sends a system message of the given type and returns the host's return code, or
	 * RC_SYSTEM_MESSAGE_FAILED when it could not be exchanged. The levels of a HANDSHAKE answer
	 * land in COMPATGUI and DLGUI.
	 */
	public int sendSystemMessage(String command, char type) {
		byte[] answer = exchange(command, type);
		if (doCmdResp_rc >= 1000) {
			return setResult(RC_SYSTEM_MESSAGE_FAILED, doCmdResp_reason);
		}
		Properties levels = getProperties(answer);
		COMPATGUI = levels.getProperty("COMPATGUI", COMPATGUI);
		DLGUI = levels.getProperty("DLGUI", DLGUI);
		return doCmdResp_rc;
	}

	/**
	 * Runs a command and returns the whole answer, headers included: from the host, or with the
	 * source "local" from the answer saved before. An answer that could not be had is empty.
	 */
	public byte[] doCmdResp(String command, String apaSource) {
		if (!apaSource.equalsIgnoreCase("local")) {
			return exchange(command, 'C');
		}
		File file = answerFile(command);
		try {
			byte[] answer = Files.readAllBytes(file.toPath());
			ByteBuffer buffer = ByteBuffer.wrap(answer);
			setResult(buffer.getInt(4), new String(answer, bnetHeaderOffset, tcpipHeaderOffset, StandardCharsets.UTF_8).trim());
			return answer;
		} catch (Exception e) {
			setResult(RC_NO_SAVED_ANSWER, "No saved answer " + file);
			return new byte[0];
		}
	}

	private synchronized byte[] exchange(String command, char type) {
		// endSession may close the streams from another thread, which ends a wait for the host
		DataInputStream input = in;
		DataOutputStream output = out;
		if (output == null) {
			setResult(RC_CONNECTION_LOST, "No session with the host");
			return new byte[0];
		}
		try {
			byte[] text = command.getBytes(StandardCharsets.UTF_8);
			output.writeInt(text.length + 1);
			output.writeByte(type);
			output.write(text);
			output.flush();
			int length = input.readInt();
			byte[] answer = new byte[length];
			ByteBuffer.wrap(answer).putInt(length);
			input.readFully(answer, 4, length - 4);
			setResult(ByteBuffer.wrap(answer).getInt(4), new String(answer, bnetHeaderOffset, tcpipHeaderOffset, StandardCharsets.UTF_8).trim());
			saveAnswer(command, answer);
			return answer;
		} catch (IOException e) {
			endSession();
			setResult(RC_CONNECTION_LOST, "Connection to the host lost: " + e.getMessage());
			return new byte[0];
		}
	}

	private int setResult(int rc, String rsn) {
		doCmdResp_rc = rc;
		doCmdResp_reason = rsn;
		return rc;
	}

	private File answerFile(String command) {
		return new File(ApaPocPlugin.getDefault().getPreferenceStore().getString(ApaPocPlugin.P_APADATAPATH),
				"apaData" + File.separator + ApaPocPlugin.getDefault().activeStc + File.separator + command.split(" ")[0] + ".txt");
	}

	private void saveAnswer(String command, byte[] answer) {
		File file = answerFile(command);
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), answer);
		} catch (IOException e) {
			log.error("saveAnswer: " + file + " " + e);
		}
	}

	/** Whether an answer to this command is saved for the active STC. */
	public boolean chkFile(String command) {
		return answerFile(command).exists();
	}

	/** Takes the outcome of the last step, or the level check's RC_HOST_NEWER, as the result. */
	public void checkResponse() {
		returnCode = doCmdResp_rc;
		reason = doCmdResp_rc == RC_HOST_NEWER
				? "1008 - The host needs client level <version> or later. Install that level and log on again."
				: doCmdResp_reason;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public String getReason() {
		return reason;
	}

	public int getDoCmdRespRc() {
		return doCmdResp_rc;
	}

	/** The data of an answer as text. */
	public static String getText(byte[] answer) {
		int offset = bnetHeaderOffset + tcpipHeaderOffset;
		return answer.length <= offset ? "" : new String(answer, offset, answer.length - offset, StandardCharsets.UTF_8);
	}

	/** The name=value lines of an answer. */
	public static Properties getProperties(byte[] answer) {
		Properties properties = new Properties();
		try {
			properties.load(new StringReader(getText(answer)));
		} catch (IOException e) {
		}
		return properties;
	}

	public void endSession() {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
		socket = null;
		in = null;
		out = null;
	}
}
