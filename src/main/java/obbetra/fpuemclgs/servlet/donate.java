/*
 * Returns a fixed UTF-8 page that forwards the browser to an external donation form.
 */
package obbetra.fpuemclgs.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import obbetra.fpuemclgs.webserver.FeServletBase;

public class donate extends FeServletBase {

	/**
	 * The page holds a frame loading the relative address loading and a hidden donation form
	 * posting to a payment service. A script clicks the form's hidden submit button 300 ms after
	 * loading, so the visitor is sent on without acting.
	 */
	public void writeTo(OutputStream outstream) throws IOException {
		OutputStreamWriter out = new OutputStreamWriter(outstream, "UTF-8");
		out.write("<html>"+
				"<head>"+
				"<meta http-equiv='Content-Type' content='text/html; charset=utf-8'/>"+
				"</head>"+
				"<body>"+
					"<iframe frameborder='0' width='100%'  marginwidth='0' scrolling='no' style='padding-top:20px; overflow:hidden;' src='loading'></iframe>"+
					"<div style='font-family: Arial; color: #0066ff; text-align: center;'>"+
					"<form action='https://www.paypal.com/cgi-bin/webscr' method='post' style='float: left;'>"+
					" <input type='hidden' name='cmd' value='_donations'>"+
					"<input type='hidden' name='business' value='donations@mail.example'>"+
					"<input type='hidden' name='lc' value='US'>"+
					"<input type='hidden' name='item_name' value='Donation Recipient'>"+
					"<input type='hidden' name='amount' value='15.50'>"+
					"<input type='hidden' name='currency_code' value='HKD'>"+
					"<input type='hidden' name='no_note' value='0'>"+
					"<input type='hidden' name='currency_code' value='HKD'>"+
					"<input type='hidden' name='bn' value='PP-DonationsBF:btn_donateCC_LG.gif:NonHostedGuest'>"+
					"<input type='submit' style='display: none' id='sub' name='submit'></form> "+
					"<script type='text/javascript'>  "+
					"setTimeout(function(){ "+
					"document.getElementById('sub').click();},300)"+
					"</script>"+
				"</body>"+
			"</html>");
		
		// The writer is flushed so its buffered characters reach outstream; the stream itself is
		// left open.
		out.flush();
	}

	@Override
	public boolean isContentTypeSet() {
		// Returning false leaves the content type to the base class.
		return false;
	}

}
