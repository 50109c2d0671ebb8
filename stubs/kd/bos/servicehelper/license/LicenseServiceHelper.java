// Host stand-in: the licence server. It always refuses: no licences, not the overseas product.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    public static int getTotalNumber(int licenseGroup) {
        return 0;
    }

    public static Boolean isOverSeaProduct() {
        return false;
    }
}
