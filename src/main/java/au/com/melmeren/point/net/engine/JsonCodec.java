/*
 * Converts between the engine's objects and the backend JSON described below. toJson encodes
 * outgoing payloads and records to be stored. parseResponse turns an answer into a ServerResponse,
 * descending through parseRuleSpec, parseRule, parseCondition, parseFence, parseBeaconElement and
 * parseAction, so one malformed rule, condition or action fails the whole answer with
 * JSONException. toTriggerRecord, toCheckoutEntry and toFenceSyncRecord read back what toJson
 * stored for CheckoutStore, and their key names must stay in step with the encoder. The codec
 * holds no state.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.action.NotificationAction;
import au.com.melmeren.application.model.action.ZoneDefinition;
import au.com.melmeren.application.model.action.record.TriggerRecord;
import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.beacon.Proximity;
import au.com.melmeren.application.model.checkout.record.CheckoutData;
import au.com.melmeren.application.model.checkout.record.CheckoutEntry;
import au.com.melmeren.application.model.checkout.record.CheckoutUpdate;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.application.model.rule.element.BeaconRuleElement;
import au.com.melmeren.application.model.rule.element.FenceRuleElement;
import au.com.melmeren.application.model.sync.FenceSyncRecord;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Location;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;
import au.com.melmeren.protocol.model.response.ServerResponse;
import au.com.melmeren.rules.model.action.RuleAction;
import au.com.melmeren.rules.model.condition.RuleCondition;
import au.com.melmeren.rules.model.condition.types.BearingCondition;
import au.com.melmeren.rules.model.condition.types.CompoundCondition;
import au.com.melmeren.rules.model.condition.types.ElapsedCondition;
import au.com.melmeren.rules.model.condition.types.ScheduleCondition;
import au.com.melmeren.rules.model.condition.types.SpeedCondition;
import au.com.melmeren.rules.model.condition.types.TimeGroupCondition;
import au.com.melmeren.rules.model.condition.types.TimeWindowCondition;
import au.com.melmeren.rules.model.data.RuleSpec;
import au.com.melmeren.rules.model.rule.Rule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The JSON spoken with the backend. Every request is an HTTPS POST of one JSON object
 * (Content-Type application/json) to the endpoint URL; the backend answers HTTP 200 with one JSON
 * object, anything else counts as a failure. Times are epoch milliseconds, distances metres.
 * <pre>
 * Request: {"requestType": n, "installRef": "uuid", "sdkVersion": "1.9.4", KEY: BODY}
 *   1 start-up      KEY "device":       {"packageName", "platform": "android", "osVersion": int}
 *   2 rule download KEY "query":        {"lat", "lon", "accuracy", "speed", "bearing", "time", "provider",
 *                                        "radius": -1 (backend's choice), "maxAccuracy"}  (before the first fix: lat 0, lon 0, time 0, accuracy maxAccuracy)
 *   3 notification  KEY "notification": {"action": ACTION, "event": {"zoneId", "zoneName", "ruleName",
 *                                        "fenceId", "applicationId", "beaconId", "proximity", "location": {lat, lon, ...}}}
 *   4 check-in      KEY "checkIn":      {"entryEvent", "entryTime", "zoneId", "zoneName", "fenceId", "fenceName",
 *                                        "beaconId", "ruleName", "lat", "lon", "accuracy"}
 *   5 check-out     KEY "checkOut":     {"entryEvent" (the check-in's), "checkoutTime", "eventTime"}
 * Answer: {"type": "...", "status": "ok" | "denied" (start-up only: refuses the app), "message": "..."}
 *   start-up adds     "config": {UserConfig keys: "locationEnabled", "backendUrl", "gpsThreshold", ...}
 *   rule download adds "ruleSpec": {
 *       "refreshInterval": seconds (optional),
 *       "geofence": {"lat", "lon", "radius"}  (area the rules cover; rules reload when the device nears its edge),
 *       "headers": {string: string}          (optional; see LocationEngine.parseCircles),
 *       "rules": [RULE, ...]}
 *   RULE = {"name", "timeout": seconds before the zone may trigger again (default 3600),
 *           "fences": [FENCE, ...], "beacons": [BEACON, ...]   (the rule's places, any of them),
 *           "conditions": [CONDITION, ...]                    (all must hold as well),
 *           "actions": [ACTION, ...]                           (exactly one "zone" action is required)}
 *   FENCE = {"id", "name", "accuracy": "high" | "low", "applicationId" (optional),
 *            and one of: "lat", "lon", "radius" | "polygon": [[lat, lon], ...] | "line": [[lat, lon], ...]}
 *   BEACON = {"id", "label", "mac": "AA:BB:CC:DD:EE:FF", "lat", "lon", "proximity": "immediate" | "near" | "far"}
 *   CONDITION = {"type": "timeWindow", "start": "HH:mm", "end": "HH:mm", "days": [1..7, Sunday = 1] (optional), "timeZone" (optional)}
 *             | {"type": "timeGroup", "conditions": [time CONDITION, ...]}   (any of them)
 *             | {"type": "schedule", "from": ms, "to": ms}                   (0 or absent: open)
 *             | {"type": "elapsed", "since": ms, "minSeconds", "maxSeconds"}  (max 0: open)
 *             | {"type": "bearing", "min": degrees, "max": degrees} | {"type": "speed", "min": m/s, "max": m/s}
 *             | {"type": "all" | "any", "conditions": [...]} | {"type": "fence", "fence": FENCE} | {"type": "beacon", "beacon": BEACON}
 *   ACTION = {"type": "zone", "zoneId", "name", "description", "checkOut": boolean}
 *          | {"type": "notification", "customData": {string: string}}
 * </pre>
 */
final class JsonCodec {

    /** Encodes a request payload or a stored record. */
    JSONObject toJson(Object value) {
        // Branches are tried in order. A JSONObject passes through unchanged and a Map is wrapped
        // key by key. A TriggerRecord, being a CheckoutData, gets the common check-in fields first
        // and then its own extras. Any other type, or a JSONException from a put, ends as
        // IllegalArgumentException.
        try {
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            } else if (value instanceof Map) {
                return new JSONObject((Map<?, ?>) value);
            }
            JSONObject json = new JSONObject();
            if (value instanceof CheckoutData) {
                CheckoutData data = (CheckoutData) value;
                // With org.json a put of null removes the key, so absent ids and times simply do
                // not appear in the output; the readers below get them back as null through
                // isNull.
                json.put("entryEvent", data.getEntryEvent()).put("zoneId", data.getZoneId())
                        .put("fenceId", data.getFenceId()).put("beaconId", data.getBeaconId())
                        .put("entryTime", data.getEntryTime() == null ? null : data.getEntryTime().getTimeInMillis());
                // Only a TriggerRecord carries names and a position. A plain CheckoutData is
                // stored with ids and entry time alone, so once decoded its lat, lon and accuracy
                // come back as 0.
                if (value instanceof TriggerRecord) {
                    TriggerRecord record = (TriggerRecord) value;
                    json.put("zoneName", record.getZoneName()).put("fenceName", record.getFenceName())
                            .put("ruleName", record.getRuleName()).put("lat", record.getLatitude())
                            .put("lon", record.getLongitude()).put("accuracy", record.getAccuracy());
                }
            } else if (value instanceof CheckoutUpdate) {
                CheckoutUpdate update = (CheckoutUpdate) value;
                // Dates become epoch milliseconds through millis, and a null date leaves its key
                // out.
                json.put("entryEvent", update.getEntryEvent()).put("checkoutTime", millis(update.getCheckoutTime()))
                        .put("eventTime", millis(update.getEventTime()));
            } else if (value instanceof FenceSyncRecord) {
                // The payload is the request object already built, kept whole so the same request
                // can be sent again unchanged.
                json.put("requestType", ((FenceSyncRecord) value).getRequestType())
                        .put("payload", ((FenceSyncRecord) value).getPayload());
            } else if (value instanceof ZoneEvent) {
                ZoneEvent event = (ZoneEvent) value;
                ZoneInfo zone = event.getZoneInfo();
                // Proximity is written as the lower-case enum name, the same form
                // parseBeaconElement reads, so Near becomes "near". The location is encoded by the
                // TrackedLocation branch below through a recursive call.
                json.put("zoneId", zone == null ? null : zone.getZoneId()).put("zoneName", zone == null ? null : zone.getZoneName())
                        .put("ruleName", event.getRuleName()).put("fenceId", event.getFenceId())
                        .put("applicationId", event.getApplicationId()).put("beaconId", event.getBeaconId())
                        .put("proximity", event.getProximity() == null ? null : event.getProximity().name().toLowerCase())
                        .put("location", event.getLocation() == null ? null : toJson(event.getLocation()));
            } else if (value instanceof TrackedLocation) {
                TrackedLocation location = (TrackedLocation) value;
                // These keys are the same ones the rule download query uses above.
                json.put("lat", location.getPoint().getLatitude()).put("lon", location.getPoint().getLongitude())
                        .put("accuracy", location.getAccuracy()).put("speed", location.getSpeed())
                        .put("bearing", location.getBearing()).put("time", location.getTimestamp())
                        .put("provider", location.getProvider());
            } else if (value instanceof ZoneDefinition) {
                ZoneDefinition zone = (ZoneDefinition) value;
                // Zone and notification actions are written in the shape parseAction reads, so an
                // action keeps its fields through a round trip.
                json.put("type", "zone").put("zoneId", zone.getZoneId()).put("name", zone.getZoneName())
                        .put("description", zone.getDescription()).put("checkOut", zone.getCheckOut());
            } else if (value instanceof NotificationAction) {
                json.put("type", "notification").put("customData", new JSONObject(((NotificationAction) value).getCustomData()));
            } else {
                throw new IllegalArgumentException("Cannot encode " + value);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A null date stays null instead of failing, so the following put drops the key.
     */
    private static Long millis(Date date) { return date == null ? null : date.getTime(); }

    /**
     * Missing fields get defaults: type "", status "ok" and message null. config is passed on as
     * raw JSON. ruleSpec is parsed only when it is an object; otherwise the response carries no
     * rule spec.
     */
    ServerResponse parseResponse(JSONObject json) throws JSONException {
        JSONObject spec = json.optJSONObject("ruleSpec");
        return new ServerResponse(json.optString("type", ""), json.optString("status", "ok"),
                json.optString("message", null), json.optJSONObject("config"), spec == null ? null : parseRuleSpec(spec));
    }

    /**
     * Rules keep their array order in a LinkedHashSet, and header values are read with getString.
     * A present geofence needs lat, lon and radius, or the whole parse fails. An absent or JSON
     * null refreshInterval gives a null interval to RefreshSettings.
     */
    private RuleSpec parseRuleSpec(JSONObject spec) throws JSONException {
        Set<Rule> rules = new LinkedHashSet<>();
        JSONArray array = spec.optJSONArray("rules");
        for (int i = 0; array != null && i < array.length(); i++) {
            rules.add(parseRule(array.getJSONObject(i)));
        }
        Map<String, String> headers = new HashMap<>();
        JSONObject headerJson = spec.optJSONObject("headers");
        for (Iterator<String> keys = headerJson == null ? null : headerJson.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            headers.put(key, headerJson.getString(key));
        }
        JSONObject g = spec.optJSONObject("geofence");
        Circle geofence = g == null ? null : new Circle(g.getDouble("lat"), g.getDouble("lon"), g.getDouble("radius"));
        Double refresh = spec.isNull("refreshInterval") ? null : spec.getDouble("refreshInterval");
        return new RuleSpec(rules, new RuleSpec.RefreshSettings(refresh), headers, geofence);
    }

    /**
     * Builds the rule's test as all(any(places), conditions...), putting the place group first.
     * For a rule with fences A and B and one time window, the test becomes all(any(A, B),
     * timeWindow), so being in either fence is not enough outside the window. The actions array is
     * required, the name defaults to "" and the timeout defaults to 3600 seconds.
     */
    private Rule parseRule(JSONObject json) throws JSONException {
        List<RuleCondition> places = new ArrayList<>();
        JSONArray fences = json.optJSONArray("fences");
        for (int i = 0; fences != null && i < fences.length(); i++) {
            places.add(new FenceRuleElement(parseFence(fences.getJSONObject(i))));
        }
        JSONArray beacons = json.optJSONArray("beacons");
        for (int i = 0; beacons != null && i < beacons.length(); i++) {
            places.add(parseBeaconElement(beacons.getJSONObject(i)));
        }
        List<RuleCondition> all = parseConditions(json.optJSONArray("conditions"));
        all.add(0, new CompoundCondition(true, places));
        List<RuleAction> actions = new ArrayList<>();
        JSONArray actionArray = json.getJSONArray("actions");
        for (int i = 0; i < actionArray.length(); i++) {
            actions.add(parseAction(actionArray.getJSONObject(i)));
        }
        return new Rule(json.optString("name", ""), new CompoundCondition(false, all), actions, json.optDouble("timeout", 3600));
    }

    /**
     * A null array, as from a missing key, yields an empty list.
     */
    private List<RuleCondition> parseConditions(JSONArray array) throws JSONException {
        List<RuleCondition> conditions = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            conditions.add(parseCondition(array.getJSONObject(i)));
        }
        return conditions;
    }

    /**
     * The boolean passed to CompoundCondition is true for "any" and false for "all", the same flag
     * parseRule uses. An unknown type throws and so fails the whole response.
     */
    private RuleCondition parseCondition(JSONObject json) throws JSONException {
        String type = json.getString("type");
        switch (type) {
            case "all":
            case "any":
                return new CompoundCondition("any".equals(type), parseConditions(json.optJSONArray("conditions")));
            case "fence":
                return new FenceRuleElement(parseFence(json.getJSONObject("fence")));
            case "beacon":
                return parseBeaconElement(json.getJSONObject("beacon"));
            case "timeWindow":
                // Days are kept as given, with Sunday = 1 as in the protocol, and an absent list
                // gives an empty set. A timeZone id goes to TimeZone.getTimeZone, which returns
                // GMT for an id it does not recognise; without the key the device default is used.
                Set<Integer> days = new HashSet<>();
                JSONArray dayArray = json.optJSONArray("days");
                for (int i = 0; dayArray != null && i < dayArray.length(); i++) {
                    days.add(dayArray.getInt(i));
                }
                return new TimeWindowCondition(minutes(json.getString("start")), minutes(json.getString("end")), days,
                        json.has("timeZone") ? TimeZone.getTimeZone(json.getString("timeZone")) : TimeZone.getDefault());
            case "timeGroup":
                return new TimeGroupCondition(parseConditions(json.optJSONArray("conditions")));
            case "schedule":
                // Missing schedule bounds default to 0. elapsed requires since, while its min and
                // max default to 0. bearing requires both min and max, and speed defaults both to
                // 0.
                return new ScheduleCondition(json.optLong("from", 0), json.optLong("to", 0));
            case "elapsed":
                return new ElapsedCondition(json.getLong("since"), json.optDouble("minSeconds", 0), json.optDouble("maxSeconds", 0));
            case "bearing":
                return new BearingCondition(json.getDouble("min"), json.getDouble("max"));
            case "speed":
                return new SpeedCondition(json.optDouble("min", 0), json.optDouble("max", 0));
            default:
                throw new JSONException("Unknown condition type " + type);
        }
    }

    /**
     * Converts "HH:mm" to minutes after midnight: "08:30" gives 8 * 60 + 30 = 510, and "9" with no
     * colon gives 540. Values are not range checked, so "25:00" gives 1500, and a part that is not
     * a number becomes a JSONException.
     */
    private static int minutes(String hhmm) throws JSONException {
        String[] parts = hhmm.split(":");
        try {
            return Integer.parseInt(parts[0].trim()) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
        } catch (NumberFormatException e) {
            throw new JSONException("Bad time " + hhmm);
        }
    }

    private Fence parseFence(JSONObject json) throws JSONException {
        Geometry geometry;
        // A polygon takes precedence over a line, and a circle is the fallback, which needs lat,
        // lon and radius. When a polygon or line is present, the circle keys are ignored.
        if (json.has("polygon")) {
            geometry = new Polygon(points(json.getJSONArray("polygon")));
        } else if (json.has("line")) {
            geometry = new LineString(points(json.getJSONArray("line")));
        } else {
            geometry = new Circle(json.getDouble("lat"), json.getDouble("lon"), json.getDouble("radius"));
        }
        // id is required and name falls back to it. accuracy is Low only for "low" in any letter
        // case and High otherwise, including when the key is absent.
        String id = json.getString("id");
        return new Fence(id, json.optString("name", id), json.optString("applicationId", null), geometry,
                "low".equalsIgnoreCase(json.optString("accuracy")) ? Fence.Accuracy.Low : Fence.Accuracy.High);
    }

    /**
     * Each element must itself be an array of [lat, lon]; any further values in it are ignored,
     * and no minimum point count is checked here.
     */
    private static List<Point> points(JSONArray array) throws JSONException {
        List<Point> points = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            points.add(new Point(array.getJSONArray(i).getDouble(0), array.getJSONArray(i).getDouble(1)));
        }
        return points;
    }

    /**
     * Proximity is normalised to enum case before Proximity.valueOf, so "NEAR" becomes "Near", and
     * an absent value means "far". An empty string or an unknown name throws a RuntimeException,
     * which becomes a JSONException. The MAC may be null.
     */
    private BeaconRuleElement parseBeaconElement(JSONObject json) throws JSONException {
        Location position = new Location();
        position.setPoint(new Point(json.getDouble("lat"), json.getDouble("lon")));
        String id = json.getString("id");
        Beacon beacon = new Beacon(id, json.optString("label", id), json.optString("mac", null), position);
        String proximity = json.optString("proximity", "far");
        try {
            return new BeaconRuleElement(beacon, Proximity.valueOf(proximity.substring(0, 1).toUpperCase() + proximity.substring(1).toLowerCase()));
        } catch (RuntimeException e) {
            throw new JSONException("Bad proximity " + proximity);
        }
    }

    private RuleAction parseAction(JSONObject json) throws JSONException {
        String type = json.getString("type");
        // A zone action needs zoneId. Its name falls back to zoneId, its description to "" and
        // checkOut to false. Notification customData values are read with getString.
        if ("zone".equals(type)) {
            String zoneId = json.getString("zoneId");
            return new ZoneDefinition(zoneId, json.optString("name", zoneId), json.optString("description", ""), json.optBoolean("checkOut", false));
        } else if ("notification".equals(type)) {
            Map<String, String> customData = new HashMap<>();
            JSONObject data = json.optJSONObject("customData");
            for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                customData.put(key, data.getString(key));
            }
            return new NotificationAction(customData);
        }
        throw new JSONException("Unknown action type " + type);
    }

    /**
     * Returns null both for a missing key and for JSON null, matching how toJson leaves null
     * fields out.
     */
    private static String string(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    /** A stored check-in (see toJson). */
    TriggerRecord toTriggerRecord(JSONObject json) throws JSONException {
        // entryEvent is required. entryTime stays unset when it is absent, and a missing position
        // reads as 0, 0 with accuracy 0.
        TriggerRecord record = new TriggerRecord();
        record.setEntryEvent(json.getString("entryEvent"));
        if (!json.isNull("entryTime")) {
            Calendar entryTime = Calendar.getInstance();
            entryTime.setTimeInMillis(json.getLong("entryTime"));
            record.setEntryTime(entryTime);
        }
        record.setZoneId(string(json, "zoneId"));
        record.setFenceId(string(json, "fenceId"));
        record.setBeaconId(string(json, "beaconId"));
        record.setZoneName(string(json, "zoneName"));
        record.setFenceName(string(json, "fenceName"));
        record.setRuleName(string(json, "ruleName"));
        record.setLocation(json.optDouble("lat", 0), json.optDouble("lon", 0), json.optDouble("accuracy", 0));
        return record;
    }

    CheckoutEntry toCheckoutEntry(JSONObject json) throws JSONException {
        CheckoutEntry entry = new CheckoutEntry();
        // Unlike the check-in reader, a missing entryEvent gives null here rather than throwing;
        // absent times become null dates.
        entry.setEntryEvent(string(json, "entryEvent"));
        entry.setCheckoutTime(json.isNull("checkoutTime") ? null : new Date(json.getLong("checkoutTime")));
        entry.setEventTime(json.isNull("eventTime") ? null : new Date(json.getLong("eventTime")));
        return entry;
    }

    FenceSyncRecord toFenceSyncRecord(JSONObject json) throws JSONException {
        // Both requestType and payload are required, and the payload comes back in the same object
        // form it was stored in.
        return new FenceSyncRecord(json.getInt("requestType"), json.getJSONObject("payload"));
    }
}
