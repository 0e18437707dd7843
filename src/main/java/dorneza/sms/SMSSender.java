/*
 * Builds an SMS-SUBMIT PDU from a TranslationCommand's phone number and text, and sends it in the
 * two steps that AT+CMGS needs. The command line goes first, then the PDU with Ctrl-Z after a
 * fixed pause. The result goes to TranslationCommandController: a failure at either step, or an
 * interrupt during the pause, hands the command back through addTranslations.
 */
package dorneza.sms;

import dorneza.prototypes.event_source.EventSourcePrototype;
import dorneza.translation_command.TranslationCommand;
import dorneza.translation_command.TranslationCommandController;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Sends the server's SMS commands through a channel in PDU mode.
 */
public class SMSSender {

    /**
     * Time the modem gets to show its "> " prompt after AT+CMGS.
     */
    private static final long PROMPT_WAIT_MS = 500;
    private static final char CTRL_Z = 0x1A;

    /**
     * A sent command is marked sent; a failed one goes back into the queue.
     */
    public static void sendSMS(EventSourcePrototype eventSource, TranslationCommand command) {
        String pdu = createSubmitPDU(command.getDevicePhoneNumber(), command.getSendingContent());
        // The length counts the TPDU octets, without the leading SMSC octet.
        boolean sent = eventSource.sendData("AT+CMGS=" + (pdu.length() / 2 - 1));
        if (sent) {
            try {
                // The reply to AT+CMGS is not read here; this wait is the only time the modem gets
                // to prompt.
                Thread.sleep(PROMPT_WAIT_MS);
                // Sent as it is: on a serial port sendData would add a CR after the Ctrl-Z.
                sent = eventSource.sendControlCommand(pdu + CTRL_Z);
            } catch (InterruptedException ex) {
                // An interrupted wait counts as a failure, so the PDU is never sent and the
                // command is handed back.
                sent = false;
            }
        }
        if (sent) {
            TranslationCommandController.getInstance().addSendedCommand(command);
        } else {
            TranslationCommandController.getInstance().addTranslations(new TranslationCommand[]{command});
        }
    }

    /**
     * SMS-SUBMIT with no SMSC ("00"), no validity period and message reference 0, to a number that
     * is international when it starts with "+", with PID 0 and the text in UCS2.
     */
    private static String createSubmitPDU(String phoneNumber, String text) {
        boolean international = phoneNumber.startsWith("+");
        String digits = international ? phoneNumber.substring(1) : phoneNumber;
        // In this prefix, 00 is the SMSC length, 01 the first octet (SMS-SUBMIT) and 00 the
        // message reference.
        StringBuilder pdu = new StringBuilder("000100");
        // The address length counts digits without the "+"; 91 marks an international number and
        // 81 a national one.
        pdu.append(String.format("%02X", digits.length())).append(international ? "91" : "81");
        String paddedDigits = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < paddedDigits.length(); i += 2) {
            // Each digit pair is written swapped, so "12345", padded to "12345F", becomes
            // "2143F5".
            pdu.append(paddedDigits.charAt(i + 1)).append(paddedDigits.charAt(i));
        }
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_16BE);
        // "0008" is PID 0 followed by DCS 08 (UCS2). The length counts octets, two per character,
        // so "Hi" gives 04 followed by 00480069.
        pdu.append("0008").append(String.format("%02X", textBytes.length));
        return pdu.append(HexFormat.of().withUpperCase().formatHex(textBytes)).toString();
    }
}
