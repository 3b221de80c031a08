/*
 * Stand-in for the carrier pay helper of the SMS billing service, which this project cannot have.
 * It answers as the helper does when no payment is configured: no pay mode, no pay info, empty
 * code fields; the carrier name is the platform's name.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class CarrierInfo {

    public CarrierInfo(MIDlet midlet) {
    }

    /**
     * -1: neither pay mode 0 nor 1 is configured.
     */
    public static int getPayMode() {
        return -1;
    }

    public static String[] findPayInfoByPrice(int price) {
        return null;
    }

    public String[] findPayInfo(int portIndex, int code) {
        return null;
    }

    public static String getFirstCodeField() {
        return "";
    }

    public static String getSecondCodeField() {
        return "";
    }

    public static String getThirdCodeField() {
        return "";
    }

    public static String getFourthCodeField() {
        return "";
    }

    public static String getFifthCodeField() {
        return "";
    }

    public static String getCarrierName() {
        return System.getProperty("microedition.platform");
    }
}
