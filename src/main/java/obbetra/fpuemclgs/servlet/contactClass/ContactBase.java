package obbetra.fpuemclgs.servlet.contactClass;

import obbetra.fpuemclgs.webserver.FeServletBase;

/**
 * The phone's contacts for the web share, read the way one API level allows. A variant gets the
 * servlet of the request it answers.
 */
public abstract class ContactBase {

	protected final FeServletBase mServlet;

	public ContactBase(FeServletBase servlet) {
		mServlet = servlet;
	}

	/** The contacts as JSON text, or null when this variant supplies none. */
	public abstract String getContactDataJson();
}
