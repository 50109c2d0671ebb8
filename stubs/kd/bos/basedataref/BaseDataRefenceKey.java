// Host stand-in: a reference to a basedata record from another entity.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntity;

    public BaseDataRefenceKey(String refEntity) {
        this.refEntity = refEntity;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public String getRefTable() {
        return "t_" + refEntity;
    }
}
