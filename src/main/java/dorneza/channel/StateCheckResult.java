/*
 * Immutable pass/fail outcome of a state check plus a text. Success always carries "OK", and a
 * failure carries the caller's error text.
 */
package dorneza.channel;

public class StateCheckResult {

    private boolean result;
    private String resultText;

    /**
     * Protected, so instances come from the two factories or from subclasses.
     */
    protected StateCheckResult(boolean result, String resultText) {
        this.result = result;
        this.resultText = resultText;
    }
    public static StateCheckResult createSuccessResult(){
        return new StateCheckResult(true, "OK");
    }
    public static StateCheckResult createFailResult(String errorText){
        return new StateCheckResult(false, errorText);
    }

    public boolean isResult() {
        return result;
    }

    public String getResultText() {
        return resultText;
    }
}
