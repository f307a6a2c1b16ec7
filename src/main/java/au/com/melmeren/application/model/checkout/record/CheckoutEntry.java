package au.com.melmeren.application.model.checkout.record;

/** A check-out whose upload failed, kept until it is sent again. */
public class CheckoutEntry extends CheckoutUpdate {
}
