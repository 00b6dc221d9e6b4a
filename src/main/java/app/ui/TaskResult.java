/*
 * Outcome of a task: data with success true, or an error message with success false; empty() is a
 * success with null data, and a RetainableTask fills in requestCode before parking the result.
 */
package app.ui;

public class TaskResult {

    public static TaskResult empty() {
        return ofData(null);
    }

    public static TaskResult ofData(Object data) {
        return new TaskResult(data, true, null);
    }

    public static TaskResult ofError(String errorMessage) {
        return new TaskResult(null, false, errorMessage);
    }

    public int requestCode;
    public Object data;
    public boolean success;
    public String errorMessage;

    public TaskResult(Object data, boolean success, String errorMessage) {
        super();
        this.data = data;
        this.success = success;
        this.errorMessage = errorMessage;
    }
}
