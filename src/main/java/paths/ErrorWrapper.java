package paths;

import android.util.Log;

import java.util.ArrayList;

/** The reply that carries an error to the Dart side: its class, message and stack trace. */
public final class ErrorWrapper {
    public static ArrayList<Object> wrap(Throwable exception) {
        ArrayList<Object> errorList = new ArrayList<>(3);
        errorList.add(exception.getClass().getSimpleName());
        errorList.add(exception.toString());
        errorList.add("Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
        return errorList;
    }
}
