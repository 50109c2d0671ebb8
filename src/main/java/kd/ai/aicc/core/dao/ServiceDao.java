package kd.ai.aicc.core.dao;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServiceDao {

    private static final Log logger = LogFactory.getLog(ServiceDao.class);

    private static volatile boolean isOverseas = false;

    /**
     * Asks the license helper, looked up by class name, whether this is the overseas product and
     * keeps the answer. A failed look-up keeps "not overseas".
     */
    public static void overSeasServiceSet() {
        boolean overseas = false;
        try {
            Object service = TypesContainer.getOrRegisterSingletonInstance("kd.bos.servicehelper.license.LicenseServiceHelper");
            if (service != null) {
                Object result = service.getClass().getMethod("isOverSeaProduct").invoke(service);
                overseas = Boolean.TRUE.equals(result);
            }
        } catch (Exception e) {
            logger.debug("判断是否海外产品异常", e);
        }
        isOverseas = overseas;
    }

    public static boolean isIsOverseas() {
        return isOverseas;
    }
}
