/*
 * Contact provider that supplies no contact data: getContactDataJson always returns null.
 */
package obbetra.fpuemclgs.servlet.contactClass;

import obbetra.fpuemclgs.webserver.FeServletBase;

public class contact16 extends ContactBase {
	
	public contact16(FeServletBase servlet) {
		super(servlet);
	}
	
	@Override
	public String getContactDataJson() {
		return null;
	}
}
