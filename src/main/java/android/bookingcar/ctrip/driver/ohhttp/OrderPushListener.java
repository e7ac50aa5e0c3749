/*
 * Receives pushed order data; CarH5UserInfoUtil implements it to forward that data to the page.
 */
package android.bookingcar.ctrip.driver.ohhttp;

public interface OrderPushListener {

    void backData(Object obj);

}
