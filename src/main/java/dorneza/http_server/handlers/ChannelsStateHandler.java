/*
 * Shows channel states over HTTP from a static map that other code fills through
 * changeChannelState and removeChannel, so every instance shows the same data. Without a "channel"
 * query parameter the reply is an HTML page with a link back to "/" and a table with one row per
 * channel: a coloured circle, the name and the state description. With the parameter, the reply is
 * a single plain-text line for that channel, or a not-found text.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.channel.ChannelState;

import j2html.TagCreator;
import j2html.tags.ContainerTag;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelsStateHandler extends BaseHttpHandler
{
	private static final String CHANNEL_NAME_KEY = "channel";

	/**
	 * Static and shared by every instance, filled through the static methods. Table row order
	 * follows ConcurrentHashMap iteration, not insertion.
	 */
	private static Map<String, ChannelState> channelStateMap = new ConcurrentHashMap<>();

	public static void changeChannelState(String channelName, ChannelState newChannelState)
	{
		channelStateMap.put(channelName, newChannelState);
	}

	public static void removeChannel(String channelName)
	{
		channelStateMap.remove(channelName);
	}

	private static String getChannelsPage()
	{
		return TagCreator.html(TagCreator.head(), TagCreator.body(TagCreator.meta().attr("http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\""), TagCreator.p(TagCreator.a("На главную").withHref("/")), TagCreator.table(getAllChannelsInfoLine()))).render();
	}

	private static ContainerTag[] getAllChannelsInfoLine()
	{
		// An empty map yields one paragraph instead of rows, so the table still gets a child and
		// the page says that no channels exist.
		if (channelStateMap.isEmpty())
		{
			return new ContainerTag[] { TagCreator.p("Каналы отсутствуют") };
		}
		return channelStateMap.entrySet()
				.stream()
				.map(entry -> getChannelInfoLine(entry.getKey(), entry.getValue()))
				.toArray(ContainerTag[]::new);
	}

	private static String getChannelStateInfo(String channelName)
	{
		if (channelStateMap.containsKey(channelName))
		{
			// The reply is plain text, not HTML; for example, channel "A" gives "A:" followed by
			// its state's description.
			return channelName + ":" + channelStateMap.get(channelName).getDescription();
		}
		else
		{
			return "Канал не найден";
		}
	}

	private static ContainerTag getChannelInfoLine(String channelName, ChannelState channelState)
	{
		// A null state is shown as Unknown, so the row and the circle are still built.
		if (channelState == null)
			channelState = ChannelState.Unknown;
		
		return TagCreator.tr(
							TagCreator.td(
										TagCreator.div(getSVGCircle(channelState))
										.attr("align=\"center\"")),
							TagCreator.td(channelName).attr("align=\"center\""),
							TagCreator.td(channelState.getDescription()).attr("align=\"center\""));
	}

	private static ContainerTag getSVGCircle(ChannelState channelState)
	{
		if (channelState == null)
			channelState = ChannelState.Unknown;
		
		// Only Restore and Fault get their own fills. Working and every other state, Unknown
		// included, use the same fill 4CAF50.
		switch (channelState)
		{
		case Restore:
		{
			return createSVG("81C784");
		}
		case Fault:
		{
			return createSVG("B71C1C");
		}
		case Working:
		{
			return createSVG("4CAF50");
		}
		default:
			return createSVG("4CAF50");
		}
	}

	private static ContainerTag createSVG(String color)
	{
		int radius = 12;
		// With radius 12 the padding is 3. The canvas is 2*(12+3) = 30 pixels square, and the
		// circle is centred at (15,15).
		int padding = radius / 4;
		return TagCreator.tag("svg")
				.attr("xmlns=\"http://www.w3.org/2000/svg\"")
				.attr("version=\"1.1\"")
				.attr("width=" + 2 * (radius + padding))
				.attr("height=" + 2 * (radius + padding))
				.with(TagCreator.tag("circle")
						.attr("cx=" + (radius + padding))
						.attr("cy=" + (radius + padding))
						.attr("r=" + radius)
						.attr("stroke=\"#333\"")
						.attr("stroke-width=\"1\"")
						.attr("fill=#" + color));
	}

	@Override
	public void myHandle(HttpExchange httpExchange) throws IOException
	{
		// The check looks only at whether the key is present. "?channel" with no value maps to "",
		// so the reply is for a channel named "", which is normally not found.
		Map<String, String> params = queryToMap(httpExchange.getRequestURI().getQuery());

		if (!params.containsKey(CHANNEL_NAME_KEY))
		{
			writeAnswer(httpExchange, getChannelsPage());

			return;
		}

		String channelName = params.get(CHANNEL_NAME_KEY);
		writeAnswer(httpExchange, getChannelStateInfo(channelName));
	}

}
