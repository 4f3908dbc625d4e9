/*
 * A mutable key-value pair, with a no-argument constructor and setters for binding, and a key test
 * that treats a null key as matching nothing.
 */
package kd.bos.eye.api.common.entity;

public class KeyValueEntity {
    private String key;
    private String value;

    public KeyValueEntity() {
    }

    public KeyValueEntity(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Whether this entry's key is the given name.
     */
    public boolean containsKey(String name) {
        // Testing key for null first means a null key returns false instead of throwing; a null
        // name also returns false.
        return key != null && key.equals(name);
    }
}
