/*
 * Renders an HTML page listing the commands that `TranslationCommandController` relays to the
 * device. Each command's info text is shown in italics on its own line. When the list is empty, a
 * single placeholder paragraph appears instead.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import dorneza.translation_command.TranslationCommand;
import dorneza.translation_command.TranslationCommandController;

import j2html.TagCreator;
import j2html.tags.ContainerTag;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static j2html.TagCreator.*;

public class TranslatedCommandsHandler extends BaseHttpHandler {

  //Формирует список тегов с описанием каждой транслируемой команды.
  private static ContainerTag[] createTranslationCommandsList(List<TranslationCommand> translationCommandList) {
    // A placeholder keeps the page from showing an empty block.
    if (translationCommandList.isEmpty()) {
      return new ContainerTag[]{p("Переданных сообщений нет")};
    }
    // Each command's `getCommandInfo` text is wrapped in an italic tag, then in its own div with a
    // line break.
    return translationCommandList.stream()
        .map(TranslationCommand::getCommandInfo)
        .map(TagCreator::i)
        .map((it) -> div(it, TagCreator.br()))
        .toArray(ContainerTag[]::new);
  }

  public static String createStatisticPage(List<TranslationCommand> allTranslationCommandsList) {
    return document(
        html(
            head(
                meta().attr("charset=\"utf-8\"")
            ),
            body(
                p(a("На главную").withHref("/")),
                h3("Список транслируемым на прибор команд:"),
                div(createTranslationCommandsList(allTranslationCommandsList))
            )
        )
    );
  }

  //Отдает HTML-страницу со списком транслируемых на прибор команд.
  @Override
  public void myHandle(HttpExchange httpExchange) throws IOException {
    // A snapshot: the channels' tasks change the list while the page is built.
    List<TranslationCommand> allTranslationCommandsList = Arrays.asList(TranslationCommandController.getInstance().getAllTranslationCommandsArray());
    Headers headers = httpExchange.getResponseHeaders();
    // Set before writeAnswer, because response headers must be in place before the response is
    // sent.
    headers.set("Content-Type", "text/html; utf-8");
    writeAnswer(httpExchange, createStatisticPage(allTranslationCommandsList));
  }
}
