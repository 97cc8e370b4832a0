package app.billing;

// Holds a response code and a debug message
public final class ResultStatus {
    /**
     * Both values are fixed at construction; a null debugMessage is stored as given.
     */
    private final int responseCode;
    private final String debugMessage;

    public ResultStatus(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }
}
