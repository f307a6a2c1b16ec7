package au.com.melmeren.application.model.checkout;

import java.util.Map;

/** What the application is told about a zone on check-out. */
public interface CheckoutDetails {
    Map<String, String> getCustomData();
}
