/*
 * Renders the start page as an HTML document. It shows a line saying whether the program runs as a
 * KROS service or as a modem controller, the current driver state, and a fixed list of links to
 * the other pages. Every part is rebuilt on each request, so the label and the state reflect the
 * values at the time the request is served.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.GsmModemDriver;

import j2html.TagCreator;
import j2html.tags.Tag;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MainPageEventHandler extends BaseHttpHandler
{

	private static Map<String, String> getAllMainReferencesMap()
	{
		// LinkedHashMap keeps insertion order, so the links appear in the order they are put. Each
		// key is the href and each value is the visible link text.
		Map<String, String> allReferencesMap = new LinkedHashMap<>();

		allReferencesMap.put("/state", "Состояния каналов связи");
		allReferencesMap.put("/events", "События от приборов");
		allReferencesMap.put("/config", "Конфигурация");
		allReferencesMap.put("/comports", "COM-порты");
		allReferencesMap.put("/commands", "Команды приборам");
		allReferencesMap.put("/terminal", "Терминал входящих команд");
		allReferencesMap.put("/storage", "Хранилище SMS");
		allReferencesMap.put("/selftest", "Диагностика");

		return allReferencesMap;
	}

	private static Tag[] convertMapToTagArray(Map<String, String> referencesMap)
	{
		// Each entry becomes a paragraph wrapping one anchor, so every link sits on its own line.
		return referencesMap.entrySet()
				.stream()
				.map(entry -> TagCreator.a(entry.getValue())
						.withHref(entry.getKey()))
				.map(anchor -> TagCreator.p(anchor))
				.toArray(Tag[]::new);
	}

	private static Tag createIsKROSDriverTag()
	{
		// The flag is read again on each call, and it selects which of the two labels is shown.
		boolean runAsKROSService = GsmModemDriver.isRunAsKROSService();
		if (runAsKROSService)
		{
			return TagCreator.div(TagCreator.p("Драйвер КРОС"),
					TagCreator.br());
		}
		else
		{
			return TagCreator.div(TagCreator.p("Контроллер модема"),
					TagCreator.br());
		}
	}

	private static Tag createDriverStateTag()
	{
		// The state is joined into the text by string concatenation, so its string form is what
		// the page shows.
		return TagCreator.div(TagCreator.p("Текущее состояние: " + GsmModemDriver.getCurrentDriverState()),
				TagCreator.br());
	}

	private String createMainPageLinksList()
	{

		return TagCreator.document(TagCreator.html(
				TagCreator.head(
								TagCreator.meta()
								.attr("charset=\"utf-8\"")),
				TagCreator.body(
								createIsKROSDriverTag(),
								createDriverStateTag(),
								TagCreator.div(
											convertMapToTagArray(getAllMainReferencesMap())))));
	}

	@Override
	public void myHandle(HttpExchange httpExchange) throws IOException
	{
		writeAnswer(httpExchange, createMainPageLinksList());
	}
}
