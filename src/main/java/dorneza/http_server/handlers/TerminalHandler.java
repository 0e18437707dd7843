/*
 * Serves the terminal pages from the `Terminal` singleton's channel map. A request without a
 * `channel` query parameter gets a page of links, one per channel. A request with one gets that
 * channel's buffer and a table of its received commands. The map is read fresh on every request,
 * and both pages are built as j2html tags and then rendered to text.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.received_command.ReceivedCommand;
import dorneza.terminal.Terminal;

import j2html.tags.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static j2html.TagCreator.*;

public class TerminalHandler extends BaseHttpHandler {

  /**
   * Query parameter name; the links built in getChannelTerminalRef use the same literal, so
   * changing one means changing both.
   */
  private static final String CHANNEL_KEY = "channel";

  //Этот метод преобразовывает ReceivedCommand в тэг j2html
  private static Tag receivedCommandToTag(ReceivedCommand receivedCommand) {
    String typeName = receivedCommand.getReceivedCommandType().name();
    String value = receivedCommand.getValue();
    String shortInfo = receivedCommand.getShortInfo();
    String timestamp = receivedCommand.getTimestamp();
    // Columns are timestamp, value, type name and short info, in that order, with no header row.
    return tr(
        td(timestamp),
        td(value),
        td(typeName),
        td(shortInfo)
    );
  }

  //Этот метод преобразовывает список ReceivedCommand в середину страницы терминала(список строк таблицы).
  private static Tag createDivWithTextEvents(List<ReceivedCommand> events) {
    // Rows keep the list's order; an empty list yields a table with no rows rather than a
    // placeholder.
    Tag[] rows = events.stream().map((event) -> receivedCommandToTag(event)).toArray(Tag[]::new);
    return table(rows)
        .attr("border", 1)
        .attr("cellspacing", 2)
        .attr("cellpadding", 5);
  }

  //Этот метод берет канал из списка и преобразовывает его в текст(наподобие html), чтобы он отображался на странице.
  private String getPageToChannel(Map<String, List<ReceivedCommand>> terminalMap, String channelName) {
    // An unknown channel name falls back to an empty list, so the page still renders with just the
    // buffer line and an empty table instead of failing.
    List<ReceivedCommand> eventsList = terminalMap.getOrDefault(channelName, new ArrayList<>());
    return document(
        html(
            head(
                meta().attr("charset=\"utf-8\"")
            ),
            body(
                p(a("К списку каналов").withHref("/terminal")),
                p("буфер:" + Terminal.getInstance().getBuffer(channelName)),
                createDivWithTextEvents(eventsList)
            )
        )
    );
  }

  //Этот метод преобразует канал в ссылку, чтобы можно было перейти на тот самый канал.
  public static Tag getChannelTerminalRef(String channelName) {
    //Ну тут тоже управляем Тегом(см. j2html). То есть мы и канал, и содержание делаем тегами, чтобы потом работать с ними как с
    //Объектами яваской, а следовательно удобнее их формировать.
    return a(channelName).withHref("/terminal?channel=" + channelName);
  }

  //А этот метод просто формирует страничку, на которой выводится список каналов из TerminalMap, а каналы это просто строки.
  private String getPageToAllChannels(Map<String, List<ReceivedCommand>> terminalMap) {
    // Links appear in whatever order the map's key set iterates.
    Set<String> channelsName = terminalMap.keySet();
    List<Tag> channelsRefTags = new ArrayList<>(channelsName.size());

    //Ref (ссылка) на главную страничку.
    Tag mainRef = p(a("На главную").withHref("/"));
    // The home link goes first; each channel then adds a link followed by a line break.
    channelsRefTags.add(mainRef);

    for (String channelName : channelsName) { //Получаем все возможные каналы из списка.
      Tag channelRefTag = getChannelTerminalRef(channelName); //Делаем из них ссылки, используя getChannelTerminalRef, чтобы
      //страница перешла на тот канал, на который нажал пользователь.
      channelsRefTags.add(channelRefTag);//Заносим эту ссылку.
      channelsRefTags.add(br());//Делаем перенос строки, чтобы удобнее читать.
    }
    //Ну и используя наш j2html перекладываем все наши теги и получаем HTML страничку со всеми каналами.
    return document(
        html(
            head(
                meta().attr("charset=\"utf-8\"")
            ),
            body(channelsRefTags.toArray(new Tag[0]))
        )
    );
  }

  @Override
  public void myHandle(HttpExchange httpExchange) throws IOException {
    //используя queryToMap просто преобразуем все параметры запроса пользователя в map, чтобы с ними было удобно работать.
    //Сейчас получаем terminalMap
    Map<String, String> params = queryToMap(httpExchange.getRequestURI().getQuery());
    // Fetched before the branch because both pages need it.
    Map<String, List<ReceivedCommand>> terminalMap = Terminal.getInstance().getTerminalMap();

    //Если параметры запроса не содержат канал получаем список всех возможных ссылок и отправляем пользователю, позволяем ему
    //Перейти по ней.
    if (!params.containsKey(CHANNEL_KEY)) {
      // The return keeps the channel page from also being written to the same exchange.
      writeAnswer(httpExchange, getPageToAllChannels(terminalMap));
      return;
    }

    //Если он перешел по ссылке, то получаем из параметров канал и возвращаем ему содержимое канала.
    //см. getPageToChannel
    String channelName = params.get(CHANNEL_KEY);
    writeAnswer(httpExchange, getPageToChannel(terminalMap, channelName));

  }
}
