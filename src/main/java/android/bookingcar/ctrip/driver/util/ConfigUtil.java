/*
 * Keeps one lazily created instance holding a test-environment flag, which stays false until
 * setEnvironment(true) is called; CarDriverConstant reads it to pick its base address.
 */
package android.bookingcar.ctrip.driver.util;

public class ConfigUtil {

    private boolean isTest = false;
    private static ConfigUtil instance;

    public static ConfigUtil getInstance() {
        if (instance == null) {
            instance = new ConfigUtil();
        }
        return instance;
    }

    public void setEnvironment(boolean isTest) {
        this.isTest = isTest;
    }

    public boolean getEnvironment() {
        return isTest;
    }
}
