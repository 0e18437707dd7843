package dorneza.http_server.handlers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import j2html.TagCreator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for handlers: each request runs myHandle on its own thread, and a second thread interrupts
 * it after getInterruptTimeout milliseconds.
 */
public abstract class BaseHttpHandler implements HttpHandler
{
	/**
	 * Zero or less turns the interrupting thread off (see handle).
	 */
	protected static final long INFINITE_TIMEOUT = 0;
	
	protected static String createErrorResponse(String errorText)
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("result", "error");
		jsonObject.addProperty("description", errorText);
		return jsonObject.toString();
	}

	public static String createOKResponse()
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("result", "OK");
		return jsonObject.toString();
	}

	public static String createResponse(String response)
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("result", response);
		return jsonObject.toString();
	}

	public static String createResponse(JsonObject response)
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("result", response);
		return jsonObject.toString();
	}

	public static String wrapPlainTextToHtml(String text)
	{
		return TagCreator.html(TagCreator.head(), TagCreator.body(TagCreator.meta().attr("http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\""), TagCreator.p(text))).render();
	}

	protected static Map<String, String> queryToMap(HttpExchange he)
	{
		return queryToMap(he.getRequestURI().getQuery());
	}

	/**
	 * Parses a raw query into key/value pairs. A null query gives an empty map, a key without '='
	 * maps to an empty string, and a repeated key keeps its last value.
	 */
	protected static Map<String, String> queryToMap(String query)
	{
		Map<String, String> result = new HashMap<String, String>();

		if (query == null)
		{
			return result;
		}

		for (String param : query.split("&"))
		{
			// "==" is swapped for this placeholder before splitting on '=' and put back
			// afterwards, so "k=x==" gives k -> "x=".
			String replaceSymbol = "シ";
			param = param.replace("==", replaceSymbol);

			String[] pair = param.split("=");
			String value = "";

			// Happens only for a parameter made of '=' alone, which splits to nothing.
			if (pair.length == 0)
			{
				continue;
			}

			String key;
			// Only the first two pieces are used: "a=b=c" gives a -> "b".
			if (pair.length > 1)
			{
				key = pair[0].replace(replaceSymbol, "=");
				value = pair[1].replace(replaceSymbol, "=");

			}
			else
			{
				key = pair[0].replace(replaceSymbol, "=");
			}

			result.put(key, value);
		}
		return result;
	}
	
	/**
	 * Sends status 200 with the UTF-8 byte length, not the char count, as content length. Closing
	 * the body ends the exchange.
	 */
	protected static void writeAnswer(HttpExchange httpExchange, String answer) throws IOException
	{
		byte[] bytes = answer.getBytes("UTF-8");
		httpExchange.sendResponseHeaders(200, bytes.length);
		OutputStream os = httpExchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	/**
	 * Sends the error as the reply; where a reply has already begun, the exchange is closed.
	 */
	private static void writeErrorAnswer(HttpExchange httpExchange, String errorText)
	{
		try
		{
			writeAnswer(httpExchange, createErrorResponse(errorText));
		}
		catch (IOException ex)
		{
			httpExchange.close();
		}
	}
	
	/**
	 * Milliseconds before the request thread is interrupted; subclasses return INFINITE_TIMEOUT to
	 * disable it.
	 */
	protected long getInterruptTimeout()
	{
		return 12000; //12 sec
	}
	
	public abstract void myHandle(HttpExchange he) throws IOException;

	/**
	 * Returns at once and the request thread writes the reply, or an error reply when the handler
	 * throws. At the timeout an error reply is sent and that thread is interrupted, so a handler
	 * that ignores interruption keeps running.
	 */
	@Override
	public void handle(HttpExchange he) throws IOException
	{
		Thread thread = new Thread(() ->
		{
			try
			{
				myHandle(he);
			}
			catch (IOException ex)
			{
				writeErrorAnswer(he, ex.getMessage());
			}
			catch (Exception ex)
			{
				writeErrorAnswer(he, ex.getMessage());
			}
		});
		thread.setName("handle http request");

		thread.start();

		// interrupts the request thread once the timeout has passed
		Thread interruptThread = new Thread(() ->
		{
			long timeout = getInterruptTimeout();
			// A non-positive timeout means no interrupt at all.
			if (timeout <= 0)
				return;
			try
			{
				Thread.sleep(timeout);
			}
			catch (InterruptedException ex)
			{
				return;
			}
			// a request that has already been answered is left alone
			if (!thread.isAlive())
				return;
			writeErrorAnswer(he, "request timeout");
			thread.interrupt();

		});
		interruptThread.setName("interrupt http request thread");
		interruptThread.start();
	}
}
