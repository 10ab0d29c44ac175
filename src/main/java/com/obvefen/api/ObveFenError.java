package com.obvefen.api;

import java.util.Map;

/**
 * Error handed to the developer's listeners. Soft errors may go away on a retry, Hard ones will
 * not. The code and raw map come from the platform's error envelope when there is one.
 */
public class ObveFenError extends Exception {

    public enum Type {
        Unknown,
        NetworkError,
        ServerError,
        PermissionError,
        ValidationError
    }

    public enum Severity {
        Soft,
        Hard
    }

    private Severity severity;
    private final Type type;
    private final String code;
    private final Map<String, Object> raw;

    public ObveFenError(String message) {
        this(Type.Unknown, message);
    }

    public ObveFenError(Type type, String message) {
        this(type, null, message, null);
    }

    public ObveFenError(Type type, String code, String message, Map<String, Object> raw) {
        this(Severity.Hard, type, code, message, null, raw);
    }

    public ObveFenError(Severity severity, Type type, String code, String message, Throwable cause, Map<String, Object> raw) {
        super(message, cause);
        this.severity = severity;
        this.type = type;
        this.code = code;
        this.raw = raw;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public Type getType() {
        return type;
    }

    /**
     * The platform's error code, or null when the error did not come from the platform.
     */
    public String getCode() {
        return code;
    }

    public Map<String, Object> getRaw() {
        return raw;
    }
}
