/*
 * Empty class with no fields or methods, only the default constructor.
 */
package android.bookingcar.ctrip.driver.base;

public class CtripBaseAPI {
}
