/*
 * Serves the entry page: the bundled login.html asset, or Xplorer.html when LoginUtil reports the
 * request's session id as already authenticated. isContentTypeSet returns false, leaving the
 * content type unset here.
 */
package obbetra.fpuemclgs.servlet;

import java.io.IOException;
import java.io.OutputStream;

import obbetra.fpuemclgs.webserver.FeServletBase;
import obbetra.fpuemclgs.webserver.LoginUtil;

public class welcomeServlet extends FeServletBase {
    public welcomeServlet() {
    }

    public void writeTo(OutputStream outputstream)
        throws IOException {
        String returnFile = "login.html";
        if(LoginUtil.isSessionIdAuthAlready(getSessionId()))
            returnFile = "Xplorer.html";
        sendAssetHtml(returnFile, outputstream);
    }

    @Override
    public boolean isContentTypeSet() {
        return false;
    }
}
