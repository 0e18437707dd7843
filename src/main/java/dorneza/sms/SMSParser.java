/*
 * Turns a hex PDU string into a sender and a text. parseSMSInfo converts the hex to unsigned
 * octets and then finds each field by walking the fixed layout: getUserDataLengthIndex locates
 * TP-UDL, getAlphabet reads the DCS, getTextStart skips any user data header and getUserDataEnd
 * bounds the data. The sender and any 7-bit text are unpacked by decodeSemiOctets and
 * decodeSeptets. 8-bit and UCS2 text is copied byte for byte and decoded as ISO-8859-1 or
 * UTF-16BE. No state is kept between calls.
 */
package dorneza.sms;

import java.nio.charset.StandardCharsets;
import java.util.stream.IntStream;

/**
 * Decodes SMS-DELIVER PDUs in hex as +CMGL lists them in PDU mode (3GPP TS 23.040): the SMSC
 * block, the first octet, the sender address, PID, DCS, the time stamp and the user data.
 * Malformed input throws.
 */
public class SMSParser {

    /**
     * GSM 7-bit default alphabet by code. Code 0x1B escapes the next one into the extension table.
     */
    private static final String GSM_ALPHABET = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001BÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
    /**
     * These two strings run in parallel: position i of GSM_EXTENSION_CHARS is the character for
     * the code at position i of GSM_EXTENSION_CODES, so both must keep the same length and order.
     * For example, an escape followed by 0x14 gives ^.
     */
    private static final String GSM_EXTENSION_CODES = "\n\u0014()/<=>@e";
    private static final String GSM_EXTENSION_CHARS = "\f^{}\\[~]|€";

    /**
     * These are values returned by getAlphabet; 1 (8-bit) has no constant and falls into the
     * byte-copy branch as ISO-8859-1.
     */
    private static final int GSM_7BIT = 0;
    private static final int UCS2 = 2;

    public static SMSInfo parseSMSInfo(String pdu) {
        int[] octets = toOctets(pdu);
        // octets[0] is the length of the SMSC block in octets, so the first octet comes right
        // after it; with "00" (no SMSC) it is at index 1.
        int firstOctetIndex = octets[0] + 1;
        // The two low bits give the message type, and only 00 (SMS-DELIVER) has the layout read
        // below.
        if ((octets[firstOctetIndex] & 0x03) != 0) {
            throw new IllegalArgumentException("not an SMS-DELIVER PDU: " + pdu);
        }
        // The address length counts digits, not octets; for example, 11 digits fill 6 octets, the
        // last one padded with an F.
        int addressLength = octets[firstOctetIndex + 1];
        // The sender starts after the length and type octets. For an alphanumeric sender the
        // length counts half-octets, so 14 of them make 7 octets, or 56 bits, which is 14 * 4 / 7
        // = 8 septets.
        int addressStart = firstOctetIndex + 3;
        // Type of number 101 is an alphanumeric sender, such as an operator name, in 7-bit code.
        String sender = (octets[firstOctetIndex + 2] & 0x70) == 0x50
                ? decodeSeptets(octets, addressStart, addressLength * 4 / 7, 0)
                : decodeSemiOctets(octets, addressStart, addressLength);

        int userDataLengthIndex = getUserDataLengthIndex(octets);
        // The DCS sits 8 octets before TP-UDL, because the 7-octet time stamp lies between them.
        int alphabet = getAlphabet(octets[userDataLengthIndex - 8]);
        int textStart = getTextStart(octets, userDataLengthIndex);
        // This also checks that the user data fits inside the PDU before any text is read; for
        // 7-bit text the returned value is not used after that.
        int end = getUserDataEnd(octets, userDataLengthIndex, alphabet);
        String content;
        if (alphabet == GSM_7BIT) {
            // The header, with its fill bits, takes whole septets from the start of the user data.
            int headerSeptets = ((textStart - userDataLengthIndex - 1) * 8 + 6) / 7;
            // decodeSeptets counts from the start of the user data, so TP-UDL includes the header
            // and headerSeptets are skipped. For example, a header of length 5 takes 6 octets with
            // its length octet, and (6 * 8 + 6) / 7 gives 7 septets.
            content = decodeSeptets(octets, userDataLengthIndex + 1, octets[userDataLengthIndex], headerSeptets);
        } else {
            // Here TP-UDL counts octets including the header, so the text runs from textStart to
            // end; in UCS2 each character takes two of those octets.
            byte[] bytes = new byte[end - textStart];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) octets[textStart + i];
            }
            content = new String(bytes, alphabet == UCS2 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
        }
        return new SMSInfo(sender, content);
    }

    /**
     * The decoded text of the PDU.
     */
    public static String parseSMS(String pdu) {
        return parseSMSInfo(pdu).getSmsContent();
    }

    /**
     * The user data octets after the user data header, unsigned.
     */
    public static Integer[] getTextWithoutHead(String pdu) {
        int[] octets = toOctets(pdu);
        int userDataLengthIndex = getUserDataLengthIndex(octets);
        int end = getUserDataEnd(octets, userDataLengthIndex, getAlphabet(octets[userDataLengthIndex - 8]));
        // For 7-bit messages these values are still packed septets, not characters.
        return IntStream.range(getTextStart(octets, userDataLengthIndex), end).mapToObj(i -> octets[i]).toArray(Integer[]::new);
    }

    private static int[] toOctets(String pdu) {
        // An odd length or any non-hex character stops the parse here, before any index is used;
        // an empty string fails the pattern too.
        if (pdu.length() % 2 != 0 || !pdu.matches("[0-9A-Fa-f]+")) {
            throw new IllegalArgumentException("not a PDU in hex: " + pdu);
        }
        // Each pair of hex digits gives a value from 0 to 255, so the later bit tests need no sign
        // masking.
        return IntStream.range(0, pdu.length() / 2).map(i -> Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16)).toArray();
    }

    /**
     * TP-UDL follows the SMSC block, the first octet, the sender address (length in digits, type,
     * semi-octets), PID, DCS and the 7-octet time stamp.
     */
    private static int getUserDataLengthIndex(int[] octets) {
        int addressIndex = octets[0] + 2;
        // Worked example: with no SMSC, addressIndex is 2, and an 11-digit sender takes (11 + 1) /
        // 2 = 6 octets. TP-UDL is then at 2 + 2 + 6 + 9 = 19, past the length and type octets,
        // PID, DCS and 7 time stamp octets.
        return addressIndex + 2 + (octets[addressIndex] + 1) / 2 + 9;
    }

    /**
     * The first text octet: the user data start, moved past the header when the UDHI bit is set.
     */
    private static int getTextStart(int[] octets, int userDataLengthIndex) {
        // Bit 0x40 of the first octet is TP-UDHI. When it is set, the octet after TP-UDL holds the
        // header length, which does not count that octet itself, hence the + 1.
        boolean hasHeader = (octets[octets[0] + 1] & 0x40) != 0;
        return userDataLengthIndex + 1 + (hasHeader ? octets[userDataLengthIndex + 1] + 1 : 0);
    }

    /**
     * One past the last user data octet. TP-UDL counts septets in 7-bit code and octets otherwise.
     */
    private static int getUserDataEnd(int[] octets, int userDataLengthIndex, int alphabet) {
        int userDataLength = octets[userDataLengthIndex];
        // (n * 7 + 7) / 8 rounds septets up to whole octets: 10 septets are 70 bits, and (70 + 7)
        // / 8 gives 9 octets.
        int end = userDataLengthIndex + 1 + (alphabet == GSM_7BIT ? (userDataLength * 7 + 7) / 8 : userDataLength);
        // Throwing here keeps the decoders from indexing past the array when TP-UDL claims more
        // data than the PDU holds.
        if (end > octets.length) {
            throw new IllegalArgumentException("user data runs past the end of the PDU");
        }
        return end;
    }

    /**
     * 0 for GSM 7-bit, 1 for 8-bit data, 2 for UCS2, from the general coding groups and the E0
     * and F0 groups of the data coding scheme.
     */
    private static int getAlphabet(int dataCodingScheme) {
        if ((dataCodingScheme & 0x80) == 0) {
            // When bit 7 is clear this is the general coding group, where bits 3 and 2 give the
            // alphabet: 0x08 gives 2 (UCS2) and 0x00 gives 0.
            return (dataCodingScheme >> 2) & 0x03;
        }
        if ((dataCodingScheme & 0xF0) == 0xF0) {
            // In the F0 group only bit 2 counts, so 0xF4 is 8-bit and 0xF0 is 7-bit.
            return (dataCodingScheme >> 2) & 0x01;
        }
        // The E0 group is read as UCS2, and every other group is treated as 7-bit.
        return (dataCodingScheme & 0xF0) == 0xE0 ? UCS2 : GSM_7BIT;
    }

    /**
     * Digits in swapped semi-octets; an odd count ends with an F filler that is not read.
     */
    private static String decodeSemiOctets(int[] octets, int start, int digits) {
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            int octet = octets[start + i / 2];
            // Even positions take the low nibble and odd positions the high one, so octet 0x21
            // gives "12". In radix 16, forDigit writes a lowercase letter for a nibble above 9.
            number.append(Character.forDigit(i % 2 == 0 ? octet & 0x0F : octet >> 4, 16));
        }
        return number.toString();
    }

    /**
     * Unpacks septets, least significant bit first, from start, leaving out the first skip ones.
     */
    private static String decodeSeptets(int[] octets, int start, int septets, int skip) {
        StringBuilder text = new StringBuilder();
        boolean escaped = false;
        for (int i = skip; i < septets; i++) {
            int bit = i * 7;
            int index = start + bit / 8;
            int shift = bit % 8;
            int code = octets[index] >> shift;
            // Septet i starts at bit 7 * i. When it starts at bit 2 or later of its octet, it
            // spills into the next octet, whose low bits are shifted in above; septet 1, for
            // example, starts at bit 7 of octet 0 and takes 6 more bits from octet 1.
            if (shift > 1) {
                code |= octets[index + 1] << (8 - shift);
            }
            code &= 0x7F;
            // An escape code is never printed and only marks the next code; an escaped code that
            // is missing from the extension table falls back to the default alphabet.
            if (code == 0x1B) {
                escaped = true;
                continue;
            }
            int extension = escaped ? GSM_EXTENSION_CODES.indexOf(code) : -1;
            text.append(extension >= 0 ? GSM_EXTENSION_CHARS.charAt(extension) : GSM_ALPHABET.charAt(code));
            escaped = false;
        }
        return text.toString();
    }
}
