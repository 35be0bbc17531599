/**
 * Holds a reply's whole body and its content type, as send read them.
 */
public final class HttpResponse {
	private byte[] data;
	private String contentType;

	public HttpResponse(byte[] data, String contentType) {
		this.data = data;
		this.contentType = contentType;
	}

	public final byte[] getData() {
		return this.data;
	}

	public final String getContentType() {
		return this.contentType;
	}
}
