/*
 * Declares an empty class with no fields or methods.
 */
package android.bookingcar.ctrip.driver.util;

public class OKHttpClientManager {
}
