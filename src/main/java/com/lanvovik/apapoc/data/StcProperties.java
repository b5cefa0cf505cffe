package com.lanvovik.apapoc.data;

import com.lanvovik.apapoc.ApaPocPlugin;
import com.lanvovik.apapoc.internal.ApaSession;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The properties of the active STC, asked of the host; an STC that is not up gives the host's
 * return code and reason.
 */
public class StcProperties {

	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * Runs GETSTCPROPS for the active STC; the result stays in the session's return code.
	 */
	public void getStcProperties(IProgressMonitor monitor) throws Exception {
		ApaSession session = ApaPocPlugin.getDefault().session;
		session.doCmdResp("GETSTCPROPS " + ApaPocPlugin.getDefault().activeStc,
				ApaPocPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		session.checkResponse();
		if (session.getReturnCode() != 0) {
			log.error("getStcProperties: error RC - " + session.getReturnCode() + " " + session.getReason());
		}
	}
}
