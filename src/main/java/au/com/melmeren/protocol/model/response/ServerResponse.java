package au.com.melmeren.protocol.model.response;

import au.com.melmeren.rules.model.data.RuleSpec;

import org.json.JSONObject;

/** A parsed backend answer. status is "ok" unless the backend refused the request. */
public class ServerResponse {
    private final String type;
    private final String status;
    private final String message;
    private final JSONObject config;
    private final RuleSpec ruleSpec;

    public ServerResponse(String type, String status, String message, JSONObject config, RuleSpec ruleSpec) {
        this.type = type;
        this.status = status;
        this.message = message;
        this.config = config;
        this.ruleSpec = ruleSpec;
    }

    public String getType() { return type; }
    public boolean isOk() { return "ok".equals(status); }
    public String getMessage() { return message; }

    /** The engine settings sent with a start-up answer, or null. */
    public JSONObject getConfig() { return config; }

    /** The rule set of a rule download answer, or null. */
    public RuleSpec getRuleSpec() { return ruleSpec; }
}
