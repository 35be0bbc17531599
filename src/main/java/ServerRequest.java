/*
 * Runs the game's exchanges with a game server on a background thread and turns the binary replies
 * into shared static state. startRequest prepares the sequence number and optional payload, then
 * starts run on the single shared ServerRequest instance. run posts a body built by
 * buildRequestBody through doRequest, and parseResponse decodes the reply into result, action,
 * pendingText, key, score, payload or lastMessage. A reply code of 56 or 115 makes run continue:
 * it shows a form, or starts a second request with code 2 whose branch opens an HttpConnection
 * with the received key data. All state is static, so only one exchange should be in flight at a
 * time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ServerRequest implements Runnable
{
    private static HttpConnection session;
    /**
     * parseResponse fills action, pendingText, miscData, keyLength, key, keyVersion and reportMode
     * from a 56 or 115 reply; action picks what run does next, and the key fields configure the
     * HttpConnection of the follow-up request.
     */
    private static byte action = -1;
    private static String pendingText = null;
    private static String miscData = null;
    private static byte keyLength = -1;
    private static byte key[];
    private static byte keyVersion = -1;
    /**
     * reportMode decides when a result report is sent: 1 only after a failure, 2 always, and the
     * initial -1 makes the plain request path report as well.
     */
    private static byte reportMode = -1;
    public static int timeout = 0;
    public static String userName = "";
    public static String password = "";
    
    public static Form mainForm;
    public static Form secondaryForm;
    public static boolean formOpen;
    public static TextField nameField;
    public static TextField passwordField;
   
    /**
     * When the 115 branch of run sets pendingUrl, it replaces serverUrl for exactly one request
     * and is cleared right after it.
     */
    private static String pendingUrl;
    private static String serverUrl = "http://wap.example:9080/gs/gameserver.do";
    public static String lastMessage = "";
    public static boolean enabled = true;
    /**
     * Read only through isFlagSet; 21 entries, so valid indexes are 0 to 20.
     */
    private static byte flags[] = {
        0, 1, 0, 1, 0, 1, 0, 1, 0, 1,
        1, 1, 1, 1, 1, 1, 1, 0, 0, 1,
        1
    };
    public static byte mode = 0;
    /**
     * result reads 999 while a request runs, then holds the code from doRequest or the follow-up
     * branch; -1 means the request failed.
     */
    public static int result = 999;
    public static GameCore engine;
    public static int sessionId = -1;
    private static int sequence;
    public static byte sessionType = 0;
    public static byte phase;
    public static boolean busy;
    public static int score=0;
    public static int state;
    public static byte payload[];
    /**
     * responseCode is the first byte of the last parsed reply; run reads it after doRequest to
     * choose the follow-up.
     */
    private static int responseCode = -1;
    public static boolean pending = false;
    public static byte pendingCode = -1;
    /**
     * requestType copies the code of the latest startRequest call; 2 selects the follow-up branch
     * of run, any other value the plain server post.
     */
    private static int requestType = -1;
    private static Thread worker = null;

    /**
     * lastUrl and lastError are diagnostics attached to the next report connection and then set to
     * null; they start as the text "null", so the first report carries something.
     */
    private static String lastUrl = "null";
    private static byte lastError[] = "null".getBytes();
    private static boolean wmlDecoded;
    private static final char hex[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Replaces the canvas commands with a form that always has an OK command and has a Back
     * command only when showCancel is true. The name field takes at most 14 digits and the
     * password field 12 characters of any kind; both are prefilled from the saved credentials and
     * appended only when showFields is true.
     */
    public static Form buildForm(String message, boolean showFields, boolean option, boolean showCancel)
    {
        
    	Screen.canvas.clearCommands();
        formOpen = true;
        Screen.canvas.lockInput();
        Form form = new Form("");
        nameField = new TextField(Screen.getString(129), userName, 14, TextField.NUMERIC);
        passwordField = new TextField(Screen.getString(130), password, 12, TextField.ANY);
        form.append(message);
        if(showFields)
        {
            form.append(nameField);
            form.append(passwordField);
        }
        GameMIDlet.instance.okCommand = new Command(Screen.getString(6), Command.OK, 1);
        form.addCommand(GameMIDlet.instance.okCommand);
        if(showCancel)
        {
            GameMIDlet.instance.cancelCommand = new Command(Screen.getString(7), Command.BACK, 1);
            form.addCommand(GameMIDlet.instance.cancelCommand);
        }
        form.setCommandListener(GameMIDlet.instance);
        GameCanvas.display.setCurrent(form);
        return form;
    }

    public static boolean isFlagSet(int i)
    {
        // An index outside 0..20 throws ArrayIndexOutOfBoundsException.
        if(flags[i] == 1)
            return true;
        return false;
    }

    /**
     * Returns i unchanged whatever flag is, so startRequest stores the home code or session type
     * directly as sequence.
     */
    private static int adjustIndex(int i, boolean flag)
    {
        return i;
    }

    public static int getPhase()
    {
        // Java keeps the dividend's sign, so sequence 10 gives 2 but sequence -3 gives -3.
        return sequence % 4;
    }

    public static Screen getActiveView()
    {
        // Only state 1 has a view, engine.gameScreen; every other state returns null.
        GameScreen screen = null;
        switch(state)
        {
        case 1:
            screen = engine.gameScreen;
            break;
        }
        return screen;
    }

    /**
     * Serializes six big-endian ints (a, b, c, sequence, state, sessionId), then userName and
     * password, each as a two-byte length plus modified UTF-8, then the raw payload if there is
     * one. With empty credentials and no payload the body is 24 + 2 + 2 = 28 bytes. Any exception
     * yields null, which doRequest passes on as the request body.
     */
    private static byte[] buildRequestBody(int a, int b, int c)
    {
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(a);
            dataOutputStream.writeInt(b);
            dataOutputStream.writeInt(c);
            dataOutputStream.writeInt(sequence);
            dataOutputStream.writeInt(state);
            dataOutputStream.writeInt(sessionId);

            dataOutputStream.writeUTF(userName);
            dataOutputStream.writeUTF(password);
            if (payload != null && payload.length > 0) {
    			dataOutputStream.write(payload);
    		}

            // DataOutputStream writes straight through to the byte buffer, so taking the array
            // before close loses nothing.
            byte body[] = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            return body;
        }
        catch(Exception exception)
        {
            return null;
        }
    }
    
    public static void startRequest(byte code) {
    	pending = true;
    	pendingCode = code;
    	wmlDecoded = false;

    	// 패킷 정보를 만든다.

    	payload = null;
    	// Only code 1 changes sequence: state 1 uses the map's home code, state 2 uses sessionType
    	// and also serializes the client state as payload. A failure there is swallowed, leaving
    	// payload null so the body ends after the password.
    	if (code == 1) {
    		if (state == 1) {
    			sequence = adjustIndex(engine.mapData.homeCode, false);
    		}else if (state == 2) {
    			sequence = adjustIndex(sessionType, true);
    			try {
    				// 업데이트된 구조체의 내용을 이용해서 버퍼를 만듬
    				
                    GameCore.prepare();
    				payload = engine.buildState(true); // 클라이언트 정보 생성
    			} catch (Exception e) {
    			}
    		}
    	}

    	// The engine switches to its request view before the worker starts.
    	engine.viewState = engine.requestViewState;

    	// 서버와 통신 시작

    	if (engine.serverRequest == null) engine.serverRequest = new ServerRequest();
    	ServerRequest request = engine.serverRequest;
    	// Reset before the thread starts, so result reads 999 until run stores a new code.
    	result = 999;
    	// run reads requestType from the static field, so it must be set before start(); every
    	// call starts a new thread on the same shared instance.
    	requestType = code;
    	(worker = new Thread(request)).start();

    	// 소프트키를 수정한다.

    	Screen.canvas.setSoftKeys(null, Screen.getString(9));
    }
    /**
     * Worker body. With requestType 2 it handles the follow-up to a 56 or 115 reply, using the key
     * and miscData saved by parseResponse. Otherwise it posts to pendingUrl or serverUrl and then,
     * depending on the reply code and action, shows a form or starts the follow-up. Canvas input
     * is locked during the network work, and exceptions are printed and dropped.
     */
    public final void run()
    {
        try
        {            
            if(requestType == 2)
            {
                Screen.canvas.lockInput();
                int code = 99;
                switch(responseCode)
                {
                // Opens a connection configured with the received key and attaches any pending
                // diagnostics; on success the reply is decoded. wmlDecoded is set first so
                // parseResponse hex-decodes a code 49 body in state 3. A connect status other than
                // 1, or a reply without data, counts as failure and leaves code at 99.
                case 56: // '8'
                    session = new HttpConnection(miscData, enabled, keyLength, key, keyVersion);
                    if(lastUrl != null){
                    	session.addString(lastUrl);
                    	}
                    if(lastError != null){ 
                    	session.addBytes(lastError);
                    }
                    lastUrl = null;
                    lastError = null;
                    int status = 0;
                    if((status = session.connect()) == 1)
                    {
                        HttpResponse response;
                        if((response = session.getResponse()) != null && response.getData() != null)
                        {
                            byte data[] = response.getData();
                            wmlDecoded = true;
                            code = parseResponse(data);
                        } else
                        {
                            status = 99;
                        }
                    }
                    boolean failed = status != 1;
                    if(reportMode == 1 && failed || reportMode == 2)
                        session.report(16, 52, failed ? 1 : 0);
                    break;

                // Uses the same connection setup but with keyLength reduced by one. The reply is
                // turned into text and fed to createRequest, and the text after "MISC_U=" in the
                // resulting body becomes pendingUrl. startRequest(1) then posts to that URL on a
                // new worker thread, and 999 marks that the exchange continued. Any missing step
                // leaves code at 99.
                case 115: // 's'
                    session = new HttpConnection(miscData, enabled, (byte)(keyLength - 1), key, keyVersion);
                    if(lastUrl != null){
                    	session.addString(lastUrl);	
                    }
                    if(lastError != null){
                    	session.addBytes(lastError);
                    }
                    lastUrl = null;
                    lastError = null;
                    byte redirectStatus = 0;
                    if((redirectStatus = session.connect()) != 1)
                    {
                        code = 99;
                    } else
                    {
                        HttpResponse redirectResponse = null;
                        if((redirectResponse = session.getResponse()) == null)
                        {
                            code = 99;
                        } else if(redirectResponse.getData() == null)
                        {
                            code = 99;
                        } else
                        {
                            String text;
                            if((text = extractText(redirectResponse)) == null)
                            {
                                code = 99;
                            } else
                            {
                                HttpRequest request;
                                if((request = session.createRequest(text, 1)) == null)
                                {
                                    code = 99;
                                } else
                                {
                                    // miscData is overwritten here with the request body,
                                    // replacing the value parseResponse stored.
                                    if((miscData = request.getBody()) == null)
                                    {
                                        code = 99;
                                    } else
                                    {
                                        int index;
                                        if((index = miscData.indexOf("MISC_U=")) < 0)
                                        {
                                            code = 99;
                                        } else
                                        {
                                            // Example: a body "A=1&MISC_U=xyz" gives index 4 and
                                            // prefix length 7, so pendingUrl becomes "xyz".
                                            int prefixLength = "MISC_U=".length();
                                            pendingUrl = miscData.substring(index + prefixLength);
                                            startRequest((byte)1);
                                            code = 999;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    boolean redirectFailed = code != 999;
                    if(reportMode == 1 && redirectFailed || reportMode == 2)
                        session.report(16, 52, redirectFailed ? 1 : 0);
                    break;
                }
                // 999: the next request is already started and sets result itself.
                if(code != 999)
                    result = code;
                Screen.canvas.unlockInput();
                return;
            }
            Screen.canvas.lockInput();
            // Cleared so that a stale 56 or 115 from an earlier reply cannot trigger a follow-up
            // when this request fails before parsing.
            responseCode = -1;
            String url = pendingUrl == null ? serverUrl : pendingUrl;
            result = doRequest(url, 16, 52, timeout);
            pendingUrl = null;
            boolean requestFailed = result == -1;
            // A report is also sent while reportMode is still -1, before any 56/115 reply has set
            // it. This keyless connection only delivers lastUrl and lastError.
            if(reportMode == -1 || reportMode == 1 && requestFailed || reportMode == 2)
            {
                HttpConnection connection = new HttpConnection(null, enabled, (byte)0, null, (byte)0);
                connection.addString(lastUrl);
                connection.addBytes(lastError);
                lastUrl = null;
                lastError = null;
                connection.report(16, 52, requestFailed ? 1 : 0);
            }
            Screen.canvas.unlockInput();
            // In state 4 a 56 reply always gets a form. Otherwise action 0 starts the code 2
            // follow-up, actions 1 and 3 show pendingText with makeForm's last argument false,
            // action 2 with it true, and any other action does nothing more.
            if(responseCode == 56 || responseCode == 115)
                if(state == 4 && responseCode == 56)
                {
                    engine.serverRequestForm = engine.makeForm(pendingText, true, true);
                } else
                {
                    if(action == 0)
                    {
                        startRequest((byte)2);
                        return;
                    }
                    if(action == 1 || action == 3)
                    {
                        engine.serverRequestForm = engine.makeForm(pendingText, true, false);
                        return;
                    }
                    if(action == 2)
                        engine.serverRequestForm = engine.makeForm(pendingText, true, true);
                }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Acts only if a worker was started, and drops only the reference; the thread is not
     * interrupted, so its run keeps going and may still write result and the other fields.
     */
    public static void cancel()
    {
        if(worker != null)
        {
            pending = false;
            pendingCode = -1;
            worker = null;
            Screen.canvas.unlockInput();
        }
    }

    /**
     * Posts the body and returns the parsed reply code, or -1 when the URL, response, data or
     * parse fails. The first three body ints are always 16, 52 and the timeout. If the first parse
     * returns -1, the same request is sent once more and the second parse result is returned. On
     * success the raw reply bytes stay in lastError for the next report.
     */
    private static int doRequest(String url, int a, int b, int timeout)
    {
        if(url == null)
            return -1;
        byte body[] = buildRequestBody(16, 52, timeout);
        HttpRequest request = new HttpRequest(url, "POST", body, null);
        lastUrl = url;
        try
        {
            HttpResponse  response = null;
            byte data[] = null;
            if ((response = HttpConnection.send(request, enabled, null)) == null) {
				lastError = "doServlet return null".getBytes();
				return -1;
			}
            if((data = response.getData()) == null || data.length <= 0)
            {
                lastError = "doServlet retruns null".getBytes();
                return -1;
            }
            // A reply whose first byte is -1 (0xFF) is rejected before parsing.
            if(data[0] == -1)
            {
                lastError = "doServlet data[0] == -1".getBytes();
                return -1;
            }
            int code;
            if((code = parseResponse(data)) == -1)
            {
            	if ((response = HttpConnection.send(request, enabled, null)) == null) {
					lastError = "doServlet return null".getBytes();
					return -1;
				}

				if ((data = response.getData()) == null || data.length <= 0) {
					lastError = "doServlet retruns null".getBytes();
					return -1;
				}

				if (data[0] == -1) {
					lastError = "doServlet data[0] == -1".getBytes();
					return -1;
				}

				lastError = data;
                return parseResponse(data);
            }
            lastError = data;
            return code;
        }
        catch(Exception exception)
        {
            lastError = ("doServlet's exception == " + exception).getBytes();
        }
        return -1;
    }

    /**
     * Decodes a reply whose first byte is the code. Codes 56 and 115 carry one skipped byte,
     * action, pendingText, miscData, keyLength, that many key bytes, keyVersion, reportMode and
     * one more skipped byte. Code 49 carries a raw body to the end of the stream; any other code
     * carries one modified UTF-8 string stored in lastMessage. A read error, short reply or
     * negative keyLength returns -1; otherwise the code is returned.
     */
    private static int parseResponse(byte[] data) {
		DataInputStream dataInputStream = toInputStream(data);
		ByteArrayOutputStream os;
		int b;

		responseCode = -1;

		try {
			// An empty array reads -1, which the char cast turns into 65535, so it falls to the
			// lastMessage branch, fails on readUTF and returns -1.
			if ((responseCode = (char) dataInputStream.read()) == 56 || responseCode == 115) {
				dataInputStream.readByte();
				action = dataInputStream.readByte();
				pendingText = dataInputStream.readUTF();
				miscData = dataInputStream.readUTF();
				keyLength = dataInputStream.readByte();
				key = new byte[keyLength];
				for (int i2 = 0; i2 < keyLength; i2++) {
					key[i2] = dataInputStream.readByte();
				}
				keyVersion = dataInputStream.readByte();
				reportMode = dataInputStream.readByte();
				dataInputStream.readByte();
			} else {
				// payload is cleared for every reply other than 56/115, and only a code 49 reply
				// outside state 4 sets it again.
				payload = null;
				if (responseCode == 49) {
					os = new ByteArrayOutputStream();
				
					while ((b = dataInputStream.read()) != -1) {
						os.write(b);
					}
					// 스트림에 있는 데이터를 바이트 배열로 바꿔서 data에 넣는다.
					byte[] body = os.toByteArray();
					os.close();

					// In state 3 a body that came through the case 56 connection is hex text, e.g.
					// "0aff" becomes {10, -1}.
					if (state == 3 && wmlDecoded) {
						body = hexToBytes(new String(body).toCharArray());
					}

					// In state 4 the body must be decimal digits, e.g. "1250" sets score to 1250;
					// anything else throws NumberFormatException and the method returns -1.
					if (state == 4) {
						score = Integer.parseInt(new String(body));
					} else {
						payload = body;
					}
				} else {
					lastMessage = dataInputStream.readUTF();
				}
			}
			// wmlDecoded applies to one parse only and is cleared whether the parse succeeds or
			// fails.
			wmlDecoded = false;
		} catch (Exception e) {
			wmlDecoded = false;
			closeQuietly(dataInputStream);
			return -1;
		}
	closeQuietly(dataInputStream);
	return responseCode;
    }

    /**
     * Reads pairs of hex digits, high nibble first; an odd final character is ignored. Values
     * above 127 wrap into the signed range, e.g. "c8" is 200 and becomes -56.
     */
    private static byte[] hexToBytes(char digits[])
    {
        byte data[] = new byte[digits.length / 2];
        for(int i = 0; i < data.length; i++)
        {
            int high = Character.digit(digits[i << 1], 16);
            int low = Character.digit(digits[(i << 1) + 1], 16);
            int value = high << 4 | low;
            if(value > 127)
                value -= 256;
            data[i] = (byte)value;
        }

        return data;
    }

    private static DataInputStream toInputStream(byte data[])
    {
        try
        {
            // A null array makes the stream constructor throw, so null is returned; parseResponse
            // then fails on read and returns -1.
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    private static void closeQuietly(InputStream in)
    {
        try
        {
            if(in != null)
                in.close();
        }
        catch(Exception exception) { }
    }

    /**
     * WML or WBXML compiled content types are decoded through HttpConnection.decodeWbxml; anything
     * else is read as UTF-8, falling back to the platform default charset if that fails. Returns
     * null when there is no response, no data, or WBXML decoding yields null.
     */
    private static String extractText(HttpResponse response) throws IOException
    {
        if(response == null)
            return null;
        String text = null;
        byte data[] = null;
        if((data = response.getData()) == null)
            return null;
        String contentType = response.getContentType();
        if(contentType != null && (contentType.indexOf("application/vnd.wap.wmlc") >= 0 || contentType.indexOf("application/vnd.wap.wbxml") >= 0))
        {
            if((text = HttpConnection.decodeWbxml(data)) == null)
                return null;
        } else
        {
            try
            {
                text = new String(data, "UTF-8");
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                text = new String(data);
            }
        }
        return text;
    }
}
