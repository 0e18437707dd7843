/*
 * Builds the message of a checked exception for too few command parameters; ("X", 3, 1) gives "[ X
 * ] must be at least 3 param, but was 1", and a null type leaves the brackets empty.
 */
package dorneza.controllers;

public class WrongCommandParamsCountException extends Exception {
    public WrongCommandParamsCountException(String answerType, int expectedCount, int realCount) {
        super(getMessage(answerType,expectedCount,realCount));
    }

    private static String getMessage(String answerType, int expectedCount, int realCount){
        answerType = answerType!=null ? answerType : "";
        return "[ "+answerType+" ] must be at least " + expectedCount + " param, but was " + realCount;
    }
}
