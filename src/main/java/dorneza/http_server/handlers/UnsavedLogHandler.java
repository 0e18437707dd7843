/*
 * Renders an HTML page listing the exceptions held by `UnsavesExceptionLogs`. Only each
 * exception's message is shown, one per line in italics, or a placeholder paragraph when there are
 * none.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.logger.UnsavesExceptionLogs;

import j2html.TagCreator;
import j2html.tags.ContainerTag;

import java.io.IOException;
import java.util.List;

import static j2html.TagCreator.*;

public class UnsavedLogHandler extends BaseHttpHandler{

    //Формирует список тегов с сообщениями несохраненных ошибок.
    private static ContainerTag[] createExceptionList(List<Exception> exceptionList) {
        // A placeholder line replaces an empty list.
        if (exceptionList.isEmpty()) {
            return new ContainerTag[]{p("Несохраненных ошибок нет")};
        }
        // Only the message is rendered; the exception type and stack trace are not.
        return exceptionList.stream()
                .map(Throwable::getMessage)
                .map(TagCreator::i)
                .map((it) -> div(it, TagCreator.br()))
                .toArray(ContainerTag[]::new);
    }

    public static String createStatisticPage(List<Exception> exceptionList) {
        return
                document(
                        html(
                                head(
                                        meta().attr("charset=\"utf-8\"")
                                ),
                                body(
                                        p(a("На главную").withHref("/")),
                                        h3("Список несохраненных ошибок:"),
                                        div(createExceptionList(exceptionList))
                                )
                        )
                );
    }

    //Отдает HTML-страницу со списком несохраненных ошибок.
    @Override
    public void myHandle(HttpExchange he) throws IOException {
        // The list is passed straight to the page builder; no copy is taken here.
        List<Exception> exceptions = UnsavesExceptionLogs.getInstance().getExceptions();
        writeAnswer(he, createStatisticPage(exceptions));
    }
}
