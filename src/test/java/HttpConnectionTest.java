/*
 * Checks the network layer alone. A WBXML page built with kXML's WML serializer must decode back
 * into text, and the first go in that text must become a request. send runs against a JDK
 * HttpServer on a free local port that echoes the method and body. Both tests require failures to
 * come back as null rather than exceptions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.wml.Wml;

import com.sun.net.httpserver.HttpServer;

/** The network layer ServerRequest runs on. */
public class HttpConnectionTest {
	@Test
	public void wbxmlPageGivesAddressMethodAndPostFields() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		WbxmlSerializer wml = Wml.createSerializer();
		wml.setOutput(bytes, null);
		wml.startDocument(null, null);
		wml.startTag(null, "wml").startTag(null, "card");
		// The method is lower-case here so the test shows createRequest upper-casing it.
		wml.startTag(null, "go").attribute(null, "href", "http://wap.example/a.do").attribute(null, "method", "post");
		wml.startTag(null, "postfield").attribute(null, "name", "ID").attribute(null, "value", "x").endTag(null, "postfield");
		// A value holding & and = passes through unescaped, so the body keeps it as given.
		wml.startTag(null, "postfield").attribute(null, "name", "MISC_U").attribute(null, "value", "http://wap.example/b.do?k=1&v=2").endTag(null, "postfield");
		wml.endTag(null, "go").endTag(null, "card").endTag(null, "wml");
		wml.endDocument();

		String text = HttpConnection.decodeWbxml(bytes.toByteArray());
		HttpConnection connection = new HttpConnection(null, true, (byte) 0, null, (byte) 0);
		HttpRequest request = connection.createRequest(text, 1);
		assertEquals("http://wap.example/a.do", request.url);
		assertEquals("POST", request.method);
		assertEquals("ID=x&MISC_U=http://wap.example/b.do?k=1&v=2", request.getBody());
		// The page has one go, so asking for the second gives null; two arbitrary bytes fail to
		// decode and also give null.
		assertNull(connection.createRequest(text, 2));
		assertNull(HttpConnection.decodeWbxml(new byte[] { 9, 9 }));
	}

	@Test
	public void sendReturnsBodyAndTypeOrNull() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// The answer is the method name followed by the body, which shows that both reached
			// the server.
			byte[] answer = (exchange.getRequestMethod() + new String(body)).getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/x-test");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
		HttpResponse response = HttpConnection.send(new HttpRequest(url, "POST", "abc".getBytes(), null), true, null);
		// With enabled false, send returns null before any connection is opened.
		assertNull(HttpConnection.send(new HttpRequest(url, "POST", null, null), false, null));
		server.stop(0);

		assertArrayEquals("POSTabc".getBytes(), response.getData());
		assertEquals("text/x-test", response.getContentType());
		// After stop the port no longer answers, and send gives null rather than throwing.
		assertNull(HttpConnection.send(new HttpRequest(url, "POST", "abc".getBytes(), null), true, null));
	}
}
