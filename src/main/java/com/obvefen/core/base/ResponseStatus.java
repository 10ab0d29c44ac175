package com.obvefen.core.base;

import java.util.HashMap;
import java.util.Map;

/**
 * The status part of a platform answer. A business error comes back as HTTP 200 with an "errors"
 * object ({"code": .., "message": .., "<entity>": {"base": ..}}) and sometimes an "error" object;
 * an answer with neither passes. Both keys are removed from the map given, so the result parsers
 * see only the data.
 */
public class ResponseStatus {
    public final Map<String, Object> error;
    public final Map<String, Object> errors;

    public ResponseStatus(Map parsed) {
        error = (Map<String, Object>) parsed.remove("error");
        errors = (Map<String, Object>) parsed.remove("errors");
    }

    public boolean checkStatus() {
        return error == null && errors == null;
    }

    /**
     * The whole status: {"error": .., "errors": ..} with the keys that were present.
     */
    public Map<String, Object> getRaw() {
        Map<String, Object> raw = new HashMap<String, Object>();
        if (error != null) {
            raw.put("error", error);
        }
        if (errors != null) {
            raw.put("errors", errors);
        }
        return raw;
    }
}
