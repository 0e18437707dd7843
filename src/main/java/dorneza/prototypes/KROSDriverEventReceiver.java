/*
 * Turns the commands array from a server reply into TranslationCommand objects.
 * parseAllTranslationCommands walks the array and keeps each element that parseTranslationCommand
 * accepts. An element is accepted only when eventType, phoneNumber and content are all present and
 * non-null and the type is sms or csd in any case. The content arrives Base64-encoded and is
 * decoded before the command is built.
 */
package dorneza.prototypes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dorneza.translation_command.TranslationCommand;
import dorneza.translation_command.TranslationCommandType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class KROSDriverEventReceiver extends KROSDriver {
	
	/**
	 * A null array yields an empty array; an element that is not a JSON object makes
	 * getAsJsonObject throw, which ends the whole parse.
	 */
	public static TranslationCommand[] parseAllTranslationCommands(JsonArray jsonArray) {
		List<TranslationCommand> translationCommandList = new ArrayList<TranslationCommand>();
		if(jsonArray == null) {
			return new TranslationCommand[]{};
		}
		int size = jsonArray.size();
		for(int i=0;i < size;i++) {
			JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
			TranslationCommand translationCommand = parseTranslationCommand(jsonObject);
			if(translationCommand != null) {
				translationCommandList.add(translationCommand);
			}
		}
		return translationCommandList.toArray(new TranslationCommand[translationCommandList.size()]);
	}
	
	public static TranslationCommand parseTranslationCommand(JsonObject jsonObject) {
		if(jsonObject == null) {
			return null;
		}
		if(!jsonObject.has(EVENT_TYPE_KEY)) {
			return null;
		}
		if(!jsonObject.has(PHONE_NUMBER_KEY)) {
			return null;
		}
		if(!jsonObject.has(CONTENT_KEY)) {
			return null;
		}
		
		TranslationCommandType translationCommandType = null;
		if(jsonObject.get(EVENT_TYPE_KEY).isJsonNull()) {
			return null;
		}
		String eventTypeText = jsonObject.get(EVENT_TYPE_KEY).getAsString();
		// The type is lowercased before matching, so "SMS" and "Sms" both select SMS_COMMAND; any
		// other type drops the command.
		switch(eventTypeText.toLowerCase()) {
			case SMS_TYPE:
			case SMS_TYPE_UPPER:
				translationCommandType = TranslationCommandType.SMS_COMMAND;
			break;
			case CSD_TYPE:
			case CSD_TYPE_UPPER:
				translationCommandType = TranslationCommandType.CSD_COMMAND;
			break;
			default:
				return null;
		}
		String phoneNumber = null;
		if(jsonObject.get(PHONE_NUMBER_KEY).isJsonNull()) {
			return null;
		}
		phoneNumber = jsonObject.get(PHONE_NUMBER_KEY).getAsString();
		String content = null;
		if(jsonObject.get(CONTENT_KEY).isJsonNull()) {
			return null;
		}
		content = jsonObject.get(CONTENT_KEY).getAsString();
		// Text that is not valid Base64 makes the decoder throw IllegalArgumentException instead
		// of returning null.
		content = decode(content);
		return new TranslationCommand(translationCommandType,phoneNumber, content);
	}
	
	private static String decode(String text){
		// The bytes are UTF-8, as the event sender encodes them.
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
