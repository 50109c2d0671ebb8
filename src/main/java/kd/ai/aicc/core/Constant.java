/*
 * Builds the error code aicc.http.error with a localized message naming the called host and the
 * failure text.
 */
package kd.ai.aicc.core;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class Constant {

    public static ErrorCode httpError(String host, String message) {
        return new ErrorCode("aicc.http.error", ResManager.loadKDString("调用%1$s失败：%2$s", "Constant_0",
                "ai-aicc-plugin", host, message));
    }
}
