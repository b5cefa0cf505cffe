package com.lanvovik.apapoc.data;

import com.lanvovik.apapoc.ApaPocPlugin;
import com.lanvovik.apapoc.internal.ApaSession;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The properties of the host the session is connected to.
 */
public class HostProperties {

	private Logger log = Logger.getLogger(this.getClass());

	public String sSystemName = "";

	/**
	 * Runs GETHOSTPROPS; the result stays in the session's return code.
	 */
	public void getHostProperties(IProgressMonitor monitor) throws Exception {
		ApaSession session = ApaPocPlugin.getDefault().session;
		byte[] bRespBuffer = session.doCmdResp("GETHOSTPROPS", ApaPocPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		session.checkResponse();
		if (session.getReturnCode() != 0) {
			log.error("getHostProperties: error RC - " + session.getReturnCode());
			return;
		}
		sSystemName = ApaSession.getProperties(bRespBuffer).getProperty("SYSTEMNAME", "");
	}
}
