// Host stand-in: the type of a basedata entity; every entity type here is one.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }
}
