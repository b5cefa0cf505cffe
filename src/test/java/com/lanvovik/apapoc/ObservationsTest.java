/*
 * Checks how the observation tree is built from the host's list. It logs on to a fresh HostStandIn
 * and reads the tree through getObservationsModel twice: once with the rows as the host ships
 * them, once with a row moved to the end of its file. Both passes must give the same tree: two top
 * nodes, the linked observation 12 under its parent 11, and each node's fields as listed. Top
 * nodes are picked by reqnum, since their order is not fixed.
 */
package com.lanvovik.apapoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovik.apapoc.models.ObservationsModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

/** The observation tree from the host's GETOBSLIST answer. */
class ObservationsTest {

	static String describe(ObservationsModel obs) {
		// Renders a node and, recursively, its children as "reqnum:description [child]...", so a
		// failed size check shows the whole tree.
		StringBuilder text = new StringBuilder(obs.reqnum + ":" + obs.description);
		for (ObservationsModel child : obs.child) text.append(" [").append(describe(child)).append("]");
		return text.toString();
	}

	@Test
	void linkedObservationsHangUnderTheirParentWhicheverRowComesFirst() throws Exception {
		HostStandIn host = new HostStandIn();
		try {
			Sessions.logon(host, "SST");
			// the stand-in's data lists the linked observation 12 before its parent 11
			for (boolean childFirst : List.of(true, false)) {
				if (!childFirst) {
					Path file = new File(host.data, "observations.txt").toPath();
					List<String> lines = new ArrayList<>(Files.readAllLines(file));
					// Moves the file's second line to the end, so the second pass reads the rows
					// in the other order.
					lines.add(lines.remove(1));
					Files.write(file, lines);
				}
				// Each pass asks the host again, so the rewritten file is what gets read.
				ObservationsModel root = ApaPocPlugin.getDefault().getObservationsModel(new NullProgressMonitor());
				List<ObservationsModel> top = root.child;
				assertEquals(2, top.size(), describe(root));
				ObservationsModel parent = top.get(0).reqnum == 11 ? top.get(0) : top.get(1);
				ObservationsModel online = top.get(0).reqnum == 13 ? top.get(0) : top.get(1);
				// the parent holds its own row, also where a placeholder stood for it first
				assertEquals(Integer.valueOf(0), parent.reqlink);
				assertEquals("Nightly batch", parent.description);
				assertEquals("PAYROLL", parent.jobname);
				assertEquals("2026-12-01", parent.reqdate);
				assertEquals(Integer.valueOf(5000), parent.samplesDone);
				assertTrue(parent.db2Extractor);
				assertFalse(parent.cicsExtractor);
				assertEquals(1, parent.child.size());
				ObservationsModel step = parent.child.get(0);
				assertEquals(Integer.valueOf(12), step.reqnum);
				assertEquals(Integer.valueOf(11), step.reqlink);
				assertEquals("L", step.variant);
				assertEquals("USER2", online.ownedby);
				assertTrue(online.cicsExtractor);
				assertEquals(Integer.valueOf(120), online.duration);
				assertEquals("Active", online.statusShort);
				// The total counts 3, the linked child included, though the root holds only two
				// top nodes.
				assertEquals("3", ApaPocPlugin.getDefault().getTotalObservations());
			}
		} finally {
			host.stop();
		}
	}
}
