// Stands in for the host's MainEntityType; written from this project's callers. Here a type is only
// its entity name.
package kd.bos.entity;

public class MainEntityType {
    private final String name;

    MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
