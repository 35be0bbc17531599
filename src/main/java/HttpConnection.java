/*
 * Carries the HTTP side of server requests. send runs one request and buffers the whole reply,
 * connect posts key bytes to the stored url, and report posts counters plus the items gathered
 * through addString and addBytes. decodeWbxml and createRequest work in sequence on a WAP page:
 * the first rebuilds WML text from WBXML, and the second picks the n-th go element as the next
 * HttpRequest. Every failure is swallowed and shows only as a null result or a report that is not
 * sent.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.microedition.io.Connector;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.wml.Wml;
import org.xmlpull.v1.XmlPullParser;

public final class HttpConnection {
	private static String reportUrl = "http://wap.example:9080/gs/report.do";
	private String url;
	private boolean enabled;
	private byte keyLength;
	private byte[] key;
	private byte keyVersion;
	private HttpResponse response;
	/**
	 * Items accumulate here for the object's life; report copies them without resetting, so each
	 * later report includes every earlier item.
	 */
	private ByteArrayOutputStream reportData = new ByteArrayOutputStream();
	private DataOutputStream reportStream = new DataOutputStream(this.reportData);

	public HttpConnection(String url, boolean enabled, byte keyLength,
			byte[] key, byte keyVersion) {
		this.url = url;
		this.enabled = enabled;
		this.keyLength = keyLength;
		this.key = key;
		this.keyVersion = keyVersion;
	}

	/**
	 * Sends the request's method and body to its url; null when disabled or on any failure.
	 */
	public static HttpResponse send(HttpRequest request, boolean enabled,
			Object unused) {
		if (!enabled) {
			return null;
		}

		// The fully qualified name separates the MIDP connection interface from this class, which
		// has the same simple name.
		javax.microedition.io.HttpConnection connection = null;
		try {
			connection = (javax.microedition.io.HttpConnection) Connector
					.open(request.url);
			connection.setRequestMethod(request.method);
			if (request.body != null) {
				OutputStream output = connection.openOutputStream();
				output.write(request.body);
				output.close();
			}

			InputStream input = connection.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int b;
			while ((b = input.read()) != -1) {
				data.write(b);
			}

			input.close();
			return new HttpResponse(data.toByteArray(), connection.getType());
		} catch (Exception e) {
			return null;
		} finally {
			// Closing is attempted on every path, and a close error is dropped so it cannot
			// replace the result.
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Posts the first keyLength bytes of the key, then the key version; 1 on success.
	 */
	public final byte connect() {
		// keyLength must not exceed key.length or arraycopy throws; with keyLength 8 the body is
		// nine bytes, with the version last.
		byte[] body = new byte[this.keyLength + 1];
		System.arraycopy(this.key, 0, body, 0, this.keyLength);
		body[this.keyLength] = this.keyVersion;
		this.response = send(new HttpRequest(this.url, "POST", body, null),
				this.enabled, null);
		return (byte) (this.response == null ? 0 : 1);
	}

	public final HttpResponse getResponse() {
		return this.response;
	}

	public final void addString(String s) {
		this.addBytes(s.getBytes());
	}

	public final void addBytes(byte[] b) {
		try {
			// Each item gets a two-byte length prefix holding the low 16 bits of b.length.
			this.reportStream.writeShort(b.length);
			this.reportStream.write(b);
		} catch (Exception e) {
		}
	}

	/**
	 * Posts a, b, failed, then each collected item as a short length and its bytes.
	 */
	public final void report(int a, int b, int failed) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			// Three big-endian ints form a 12-byte header ahead of the items.
			output.writeInt(a);
			output.writeInt(b);
			output.writeInt(failed);
			output.write(this.reportData.toByteArray());
			send(new HttpRequest(reportUrl, "POST", bytes.toByteArray(), null),
					this.enabled, null);
		} catch (Exception e) {
		}
	}

	/**
	 * A WBXML WML page back into its WML text; null where it cannot be read.
	 */
	public static String decodeWbxml(byte[] data) {
		try {
			// The WML parser carries the WML token tables, so tags and attributes come back by
			// name.
			WbxmlParser parser = Wml.createParser();
			parser.setInput(new ByteArrayInputStream(data), null);
			StringWriter text = new StringWriter();
			KXmlSerializer serializer = new KXmlSerializer();
			serializer.setOutput(text);
			int event;
			// Only start tags with their attributes, end tags and text are copied; other events
			// are skipped.
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					serializer.startTag(null, parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); ++i) {
						serializer.attribute(null, parser.getAttributeName(i),
								parser.getAttributeValue(i));
					}
				} else if (event == XmlPullParser.END_TAG) {
					serializer.endTag(null, parser.getName());
				} else if (event == XmlPullParser.TEXT) {
					serializer.text(parser.getText());
				}
			}

			serializer.endDocument();
			return text.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The request of the page's n-th go (1 is the first), its postfields joined by &.
	 */
	public final HttpRequest createRequest(String text, int n) {
		try {
			// n drops by one at each go start tag, so with n = 2 the first go is skipped and the
			// second is used; a page with fewer go elements gives null.
			KXmlParser parser = new KXmlParser();
			parser.setInput(new StringReader(text));
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG
						&& parser.getName().equals("go") && --n == 0) {
					String href = parser.getAttributeValue(null, "href");
					String method = parser.getAttributeValue(null, "method");
					StringBuffer body = new StringBuffer();
					// Postfields are collected until the matching go end tag, and values are
					// joined unescaped, so a value holding & or = stays as written.
					while ((event = parser.next()) != XmlPullParser.END_TAG
							|| !parser.getName().equals("go")) {
						if (event == XmlPullParser.START_TAG
								&& parser.getName().equals("postfield")) {
							if (body.length() > 0) {
								body.append('&');
							}
							body.append(parser.getAttributeValue(null, "name"))
									.append('=')
									.append(parser.getAttributeValue(null, "value"));
						}
					}

					// A missing method defaults to GET and a given one is upper-cased; the body is
					// never null and is empty when there are no postfields.
					return new HttpRequest(href, method == null ? "GET"
							: method.toUpperCase(), body.toString().getBytes(), null);
				}
			}
		} catch (Exception e) {
		}

		return null;
	}
}
