// Stand-in for the identity service that issues game tokens, which is not part of this build: a
// small HTTP server on 127.0.0.1. POST /identity/gameTokens with a JSON body that names
// gameExternalId and bundleExternalId answers 200 with a new random token; other bodies answer
// 400 and other paths 404. The setting bfg_game_token_service points the library at url().
package identity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityService
{
	private final HttpServer mServer;
	/** Every request received, and the last token request's body. */
	public volatile int requests = 0;
	public volatile JSONObject lastBody;

	private IdentityService() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			requests++;
			int status = 404;
			String answer = "no such service";
			if (exchange.getRequestURI().getPath().equals("/identity/gameTokens") && exchange.getRequestMethod().equals("POST"))
			{
				status = 400;
				answer = "bad request";
				try
				{
					lastBody = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					if (lastBody.has("gameExternalId") && lastBody.has("bundleExternalId"))
					{
						answer = new JSONObject().put("token", UUID.randomUUID().toString()).toString();
						status = 200;
					}
				}
				catch (JSONException e)
				{
					// an unreadable body stays a 400
				}
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		mServer.start();
	}

	public static IdentityService start() throws IOException
	{
		return new IdentityService();
	}

	public String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop()
	{
		mServer.stop(0);
	}
}
