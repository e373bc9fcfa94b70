/*
 * Reads the posted login form, asks LoginUtil to log this request's session in, and answers with a
 * 303 redirect to "/" on success or to "/?login=failed" otherwise. The response has no body.
 */
package obbetra.fpuemclgs.webserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpStatus;

/**
 * Handles the login form of login.html (POST /login, form fields "username" and "password") and
 * sends the browser back to "/": the main page once logged in, else the login page again with
 * "login=failed".
 */
public class LoginServlet extends FeServletBase {

	@Override
	public void execute() throws Exception {
		String user = null;
		String password = null;
		// Only a POST that carries a body is parsed. Any other request leaves user null, so no
		// login is tried and the redirect goes to the failure page.
		if (getHttpMethod().equals("POST") && getHttpRequest() instanceof HttpEntityEnclosingRequest) {
			HttpEntity entity = ((HttpEntityEnclosingRequest) getHttpRequest()).getEntity();
			if (entity != null) {
				String form = readForm(entity.getContent());
				for (String pair : form.split("&")) {
					int eq = pair.indexOf('=');
					// A pair without '=' is skipped. When a field repeats, the last value wins.
					if (eq < 0) {
						continue;
					}
					String name = decode(pair.substring(0, eq));
					String value = decode(pair.substring(eq + 1));
					if (name.equals("username")) {
						user = value;
					} else if (name.equals("password")) {
						password = value;
					}
				}
			}
		}
		boolean ok = user != null && LoginUtil.login(getSessionId(), user, password);
		getHttpResponse().addHeader("Location", ok ? "/" : "/?login=failed");
	}

	@Override
	public int getHttpStatusCode() {
		return HttpStatus.SC_SEE_OTHER;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
	}

	private static String readForm(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				buf.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		// Reads to the end of the stream and closes it even if a read throws; the bytes are
		// decoded as UTF-8.
		return new String(buf.toByteArray(), "UTF-8");
	}
}
