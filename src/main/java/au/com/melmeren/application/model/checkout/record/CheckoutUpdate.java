package au.com.melmeren.application.model.checkout.record;

import java.util.Date;

/** A check-out sent to the backend, referring to its check-in by the entry event id. */
public class CheckoutUpdate {
    private String entryEvent;
    private Date checkoutTime;
    private Date eventTime;

    public String getEntryEvent() { return entryEvent; }
    public void setEntryEvent(String entryEvent) { this.entryEvent = entryEvent; }
    public Date getCheckoutTime() { return checkoutTime; }
    public void setCheckoutTime(Date checkoutTime) { this.checkoutTime = checkoutTime; }
    public Date getEventTime() { return eventTime; }
    public void setEventTime(Date eventTime) { this.eventTime = eventTime; }
}
