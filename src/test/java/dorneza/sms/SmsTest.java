/*
 * Feeds modem lines straight into one DeltaModemEventHandler whose events go to an EventServer
 * stub process, then reads the events the stub prints to check how SMS are parsed, reported,
 * stored, sent and queued. The stub and handler are shared by all tests, so each test uses its own
 * SMS index (1 to 6), and awaitEvent matches on that index. This keeps one test from picking up
 * another's event. The source passed with each line points at a free port that nothing listens on.
 */
package dorneza.sms;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dorneza.StubProcess;
import dorneza.controllers.DeltaModemEventHandler;
import dorneza.http_server.handlers.SMSStorageHandler;
import dorneza.http_server.handlers.TranslatedCommandsHandler;
import dorneza.prototypes.KROSDriverEventSender;
import dorneza.prototypes.event_source.OutcomingSocketEventSource;
import dorneza.tasks.ScheduleTaskController;
import dorneza.translation_command.TranslationCommand;
import dorneza.translation_command.TranslationCommandController;
import dorneza.translation_command.TranslationCommandType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SMS-DELIVER PDUs built by hand: SMSC +79168999100, sender +79161234567 (international) or
 * "MegaFon" (alphanumeric), time stamp 2025-12-15 01:32:01.
 */
class SmsTest {
    private static final String SEVEN_BIT = "07919761989901F0040B919761214365F70000522115102310000FC8329BFD066D50F7B79C4DDEA400";
    private static final String UCS2 = "07919761989901F0040B919761214365F700085221151023100016041F04400438043204350442002C0020043C04380440";
    private static final String ALPHANUMERIC = "07919761989901F0040DD0CDF2396C7CBB010000522115102310000FC2303BEC1E974131180C24AF8B01";
    /** 8-bit data 01 02 03 10 FF followed by its CRC16 F8 A5. */
    private static final String PK4 = "07919761989901F0040B919761214365F70004522115102310000701020310FFF8A5";
    /**
     * Same as PK4 except that the first CRC octet is F9 instead of F8, so the CRC check must fail.
     */
    private static final String PK4_BROKEN_CRC = "07919761989901F0040B919761214365F70004522115102310000701020310FFF9A5";
    private static final String CHANNEL = "sms-channel";

    private static StubProcess eventServer;
    private static DeltaModemEventHandler handler;
    private static OutcomingSocketEventSource unconnectedSource;

    @BeforeAll
    static void startEventServer() throws Exception {
        int port = StubProcess.freePort();
        eventServer = new StubProcess("stubs/EventServer.java", String.valueOf(port));
        eventServer.await("event server on port");
        // Every event the handler reports goes to the stub on this port; the lines the stub prints
        // are what awaitEvent reads.
        handler = new DeltaModemEventHandler(new KROSDriverEventSender("localhost", port));
        unconnectedSource = new OutcomingSocketEventSource("localhost", StubProcess.freePort(), CHANNEL, handler);
    }

    @AfterAll
    static void stopEventServer() {
        eventServer.close();
    }

    @Test
    void incomingSmsReachTheServerAsSmsEvents() throws Exception {
        // as an IP_OUT channel reads them: header and PDU on lines of their own, without line ends
        handler.processCommand("+CMGL: 1,0,," + tpduLength(SEVEN_BIT), CHANNEL, unconnectedSource);
        handler.processCommand(SEVEN_BIT, CHANNEL, unconnectedSource);
        // as an IP channel reads them: each line begins with the LF of the line before
        handler.processCommand("\n+CMGL: 2,0,," + tpduLength(UCS2) + "\r", CHANNEL, unconnectedSource);
        handler.processCommand("\n" + UCS2 + "\r", CHANNEL, unconnectedSource);
        // A third framing: header and PDU in one chunk, each followed by LF.
        handler.processCommand("+CMGL: 3,0,," + tpduLength(ALPHANUMERIC) + "\n" + ALPHANUMERIC + "\n", CHANNEL, unconnectedSource);

        assertSmsEvent(awaitEvent("sms", 1), "+79161234567", "Hello {world}");
        assertSmsEvent(awaitEvent("sms", 2), "+79161234567", "Привет, мир");
        assertSmsEvent(awaitEvent("sms", 3), "MegaFon", "Balance 100 rub");
    }

    @Test
    void pk4SmsGoesAsItsOctetsOnlyWithAValidCrc() throws Exception {
        // The second PDU has a wrong CRC and must not become a pk4-SMS event. It still has to
        // arrive, as an ordinary sms event with index 5.
        handler.processCommand("+CMGL: 4,0,," + tpduLength(PK4) + "\n" + PK4 + "\n", CHANNEL, unconnectedSource);
        handler.processCommand("+CMGL: 5,0,," + tpduLength(PK4_BROKEN_CRC) + "\n" + PK4_BROKEN_CRC + "\n", CHANNEL, unconnectedSource);

        JsonObject pk4 = awaitEvent("pk4-SMS", 4);
        // The content is a JSON array of all seven octets, CRC included, rather than the Base64
        // text used for sms events.
        assertEquals("[1,2,3,16,255,248,165]", pk4.get("content").toString());
        assertEquals("+79161234567", pk4.get("phoneNumber").getAsString());
        awaitEvent("sms", 5);
    }

    @Test
    void malformedPdusAreRejected() {
        // Each input must make parseSMS throw: empty text, a header cut short, non-hex characters,
        // a PDU cut after 60 hex digits, and an SMS-SUBMIT, which is not an incoming message.
        String submitPdu = "0001000B919761214365F7000005C8329BFD06";
        for (String pdu : List.of("", "0791F", "0791976198ZZ01F0", SEVEN_BIT.substring(0, 60), submitPdu)) {
            assertThrows(Exception.class, () -> SMSParser.parseSMS(pdu), pdu);
        }
    }

    @Test
    void storageReportAndListedSmsFillTheStoragePage() throws Exception {
        // These lines use their own channel key, so the page checks do not depend on the other
        // tests' channel. The +CPMS figures 3 and 20 must become the "3 of 20" line.
        handler.processCommand("+CPMS: \"SM\",3,20,\"SM\",3,20,\"SM\",3,20", "storage-channel", unconnectedSource);
        handler.processCommand("+CMGL: 6,1,," + tpduLength(SEVEN_BIT) + "\n" + SEVEN_BIT + "\n", "storage-channel", unconnectedSource);

        String page = SMSStorageHandler.createStatisticPage();
        assertTrue(page.contains("<h2>Канал storage-channel</h2><p>Занято SMS: 3 из 20</p>"), page);
        // The listed SMS must show as index, number without its plus sign, and text, separated by
        // tabs.
        assertTrue(page.contains("<p>6\t79161234567\tHello {world}</p>"), page);
    }

    @Test
    void smsCommandInTheServerReplyIsSentToTheModemAndShownAsSent() throws Exception {
        int modemPort = StubProcess.freePort();
        try (StubProcess modem = new StubProcess("stubs/GsmModem.java", "listen", String.valueOf(modemPort))) {
            modem.await("modem listening");
            OutcomingSocketEventSource modemLine = new OutcomingSocketEventSource("localhost", modemPort, "sender-channel", handler);
            ScheduleTaskController tasks = new ScheduleTaskController();
            tasks.addChannel(modemLine);
            // AT+CCID ends the tasks' start-up burst: nothing else is written while SMSSender waits
            // for the prompt
            modem.await("<- AT+CCID");
            // The command typed on the stub's standard input waits there until the stub answers
            // the next event.
            eventServer.type("sms +79165554433 Привет from server");
            eventServer.await("queued sms to +79165554433");
            // the server hands its commands back in the reply to any event
            handler.processCommand("+CSQ: 17,0", "sender-channel", modemLine);

            String pdu = modem.await("SMS to send, PDU: ").replace("SMS to send, PDU: ", "");
            // The AT+CMGS argument must be the PDU's octet count less one, that one being the
            // leading octet the startsWith check below requires to be 00.
            modem.await("<- AT+CMGS=" + (pdu.length() / 2 - 1));
            assertTrue(pdu.startsWith("000100"), pdu);
            // Offset 6 holds the count of number digits, and offset 8 the type, with 91 taken as
            // international. The digits follow from offset 10 with each pair swapped. An 11-digit
            // number takes 12 hex characters, so numberEnd is 10 + 12 = 22, and the pad digit F
            // stays at the end of the rebuilt number.
            int digits = Integer.parseInt(pdu.substring(6, 8), 16);
            int numberEnd = 10 + (digits + 1) / 2 * 2;
            StringBuilder number = new StringBuilder(pdu.startsWith("91", 8) ? "+" : "");
            for (int i = 10; i < numberEnd; i += 2) {
                number.append(pdu.charAt(i + 1)).append(pdu.charAt(i));
            }
            assertEquals("+79165554433F", number.toString());
            // After the number come 0008 and a length octet. The text after that is read as
            // UTF-16BE, so its 18 characters give 36 octets, and the length octet must read 0x24.
            assertEquals("0008", pdu.substring(numberEnd, numberEnd + 4));
            byte[] text = HexFormat.of().parseHex(pdu.substring(numberEnd + 6));
            assertEquals(text.length, Integer.parseInt(pdu.substring(numberEnd + 4, numberEnd + 6), 16));
            assertEquals("Привет from server", new String(text, StandardCharsets.UTF_16BE));

            String commandsPage = TranslatedCommandsHandler.createStatisticPage(TranslationCommandController.getInstance().getAllTranslationCommandsList());
            assertTrue(commandsPage.contains("SMS\t+79165554433\tПривет from server\tОтправлено"), commandsPage);
            tasks.stopAllTasks();
        }
    }

    @Test
    void smsCommandsQueuedWhileTheSendingTaskTakesThemAreNeitherLostNorTakenTwice() throws Exception {
        TranslationCommandController commands = TranslationCommandController.getInstance();
        // One thread adds 20000 commands one at a time while this thread keeps draining them, so
        // adding and taking overlap many times.
        int count = 20000;
        // the event sender queues the server's commands while a channel's task takes them
        Thread server = new Thread(() -> {
            for (int i = 0; i < count; i++) {
                commands.addTranslations(new TranslationCommand[]{new TranslationCommand(TranslationCommandType.SMS_COMMAND, "+79165554433", "sms " + i)});
            }
        });
        server.start();
        List<TranslationCommand> taken = new ArrayList<>();
        while (server.isAlive()) {
            taken.addAll(commands.getAllSMSCommands());
        }
        // A last drain after the thread ends picks up commands added after the loop's final pass.
        taken.addAll(commands.getAllSMSCommands());
        assertEquals(count, taken.size());
        // The list size catches lost commands, and the set size catches a command taken twice.
        assertEquals(count, new HashSet<>(taken).size());
    }

    private static String tpduLength(String pdu) {
        // The +CMGL length leaves out the SMSC block, which is eight octets in every PDU here. For
        // example, a 68-character PDU is 34 octets and gives 26.
        return String.valueOf(pdu.length() / 2 - 8);
    }

    private static JsonObject awaitEvent(String eventType, int smsId) throws InterruptedException {
        // smsID is matched with its trailing comma, so that id 1 does not also match 10 or 11.
        String line = eventServer.await("\"eventType\":\"" + eventType + "\"", "\"smsID\":" + smsId + ",");
        // The stub prefixes each printed event with the time of day, so parsing starts at the
        // first brace.
        return JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
    }

    private static void assertSmsEvent(JsonObject event, String phoneNumber, String text) {
        assertEquals(CHANNEL, event.get("channelKey").getAsString());
        assertEquals(phoneNumber, event.get("phoneNumber").getAsString());
        // The content of an sms event is the Base64 of the text's UTF-8 bytes.
        assertEquals(text, new String(Base64.getDecoder().decode(event.get("content").getAsString()), StandardCharsets.UTF_8));
    }
}
