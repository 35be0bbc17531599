/**
 * A url, a method and an optional body; getBody decodes the body in the default charset.
 */
public final class HttpRequest {
	public String url;
	public String method;
	public byte[] body;

	public HttpRequest(String url, String method, byte[] body, Object unused) {
		this.url = url;
		this.method = method;
		this.body = body;
	}

	public final String getBody() {
		return this.body == null ? null : new String(this.body);
	}
}
