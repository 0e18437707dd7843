/*
 * Serves the file ./res/favicon.ico, resolved against the process working directory, as raw bytes
 * with status 200; no content type is set here. When the file is missing, the exception message is
 * sent through writeAnswer, also with status 200. Other IO failures propagate to BaseHttpHandler,
 * which replies with a JSON error.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.http_server.exception.ImageNotFoundException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class FavIconHandler extends BaseHttpHandler
{
	public byte[] extractBytes(String imageName)
			throws IOException, ImageNotFoundException
	{
		// open image
		File imgPath = new File(imageName);
		// Only existence is checked here; a file that exists but cannot be read makes readAllBytes
		// throw an IOException instead.
		if (!imgPath.exists())
			throw new ImageNotFoundException(imgPath.getAbsolutePath());
		return Files.readAllBytes(imgPath.toPath());
	}

	@Override
	public void myHandle(HttpExchange he) throws IOException
	{

		try
		{
			byte[] extractBytes = extractBytes("./res/favicon.ico");

			he.sendResponseHeaders(200, extractBytes.length);
			OutputStream os = he.getResponseBody();
			os.write(extractBytes);
			os.close();

		}
		catch (ImageNotFoundException ex)
		{
			writeAnswer(he, ex.getMessage());
		}

	}

}
