/*
 * Renders an HTML page with one link per HttpContext in the list given to the constructor, and
 * sends it on each request. The list is stored without copying, so if the caller adds contexts to
 * it later, they appear on the next request.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;

import j2html.TagCreator;
import j2html.tags.Tag;

import java.io.IOException;
import java.util.List;

public class DebugCommandHandler extends BaseHttpHandler
{

	List<HttpContext> allContext;

	public DebugCommandHandler(List<HttpContext> allContext)
	{
		this.allContext = allContext;
	}

	private Tag[] convertListToTagArray(List<HttpContext> list)
	{

		// Each path serves as both the link text and its href, in list order.
		return list.stream()
				.map(context -> TagCreator.a(context.getPath()).withHref(context.getPath()))
				.map(anchor -> TagCreator.p(anchor))
				.toArray(Tag[]::new);
	}

	private String creatPageLinksList()
	{
		return TagCreator.document(TagCreator.html(
				TagCreator.head(
								TagCreator.meta()
								.attr("charset=\"utf-8\"")),
				TagCreator.body(
								TagCreator.div(
											convertListToTagArray(allContext)))));
	}

	@Override
	public void myHandle(HttpExchange he) throws IOException
	{
		writeAnswer(he, creatPageLinksList());
	}

}
