package au.com.melmeren.application.model.action;

import au.com.melmeren.rules.model.action.RuleAction;

/** Names the zone a rule belongs to; checkOut marks zones that are checked out of again. */
public class ZoneDefinition extends RuleAction {
    private final String zoneId;
    private final String zoneName;
    private final String description;
    private final boolean checkOut;

    public ZoneDefinition(String zoneId, String zoneName, String description, boolean checkOut) {
        this.zoneId = zoneId;
        this.zoneName = zoneName;
        this.description = description;
        this.checkOut = checkOut;
    }

    public String getZoneId() { return zoneId; }
    public String getZoneName() { return zoneName; }
    public String getDescription() { return description; }
    public boolean getCheckOut() { return checkOut; }
}
