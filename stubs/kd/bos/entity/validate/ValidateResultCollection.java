// Host stand-in: what an operation's validation refused.
package kd.bos.entity.validate;

import java.util.HashSet;

public class ValidateResultCollection {
    private final HashSet<Object> errorPkIds = new HashSet<>();

    public HashSet<Object> getErrorPkIds() {
        return errorPkIds;
    }
}
