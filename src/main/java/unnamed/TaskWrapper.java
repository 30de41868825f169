/*
 * HttpClient.post calls one of the two methods. Each writes a single debug log line with the kind
 * and either the status and body or the error; the payload is not read.
 */
package unnamed;

/**
 * Carries a payload to a later step. Kinds 14 and 15 take the answers of the game event report
 * and of the SDK config request.
 */
public final class TaskWrapper {
    public final int kind;
    public final Object payload;

    public TaskWrapper(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    public void onResponse(int code, String body) {
        Logger.log("TaskWrapper", "kind " + kind + " answer " + code + ": " + body);
    }

    public void onFailure(Exception error) {
        Logger.log("TaskWrapper", "kind " + kind + " failed: " + error);
    }
}
