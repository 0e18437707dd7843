/*
 * Checked exception whose message carries the absolute path of a missing image file.
 */
package dorneza.http_server.exception;

public class ImageNotFoundException extends Exception
{
	public ImageNotFoundException(String path)
	{
		super("iamge not found:" + path);
	}
}
