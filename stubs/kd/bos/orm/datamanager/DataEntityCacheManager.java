// Host stand-in: the entity data cache; the in-memory store keeps no cache to clear.
package kd.bos.orm.datamanager;

import kd.bos.entity.MainEntityType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(MainEntityType type) {
    }

    public void removeByDt() {
    }
}
