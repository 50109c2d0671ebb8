// Stand-in for the GAI app's prompt service, reached through DispatchServiceHelper: it keeps the centre model service.
package kd.ai.gai.mservice;

public class GaiPromptService {
    private static volatile String centerService;

    public void syncCenterService(String number) {
        centerService = number;
    }

    public static String getCenterService() {
        return centerService;
    }
}
