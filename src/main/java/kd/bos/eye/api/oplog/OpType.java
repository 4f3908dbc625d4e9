/*
 * The four kinds of recorded operation, each with a display label that getTypeDescription returns.
 */
package kd.bos.eye.api.oplog;

public enum OpType {
    ADD("新增"), EDIT("修改"), DELETE("删除"), EXECUTE("执行");

    private final String typeDescription;

    OpType(String typeDescription) {
        this.typeDescription = typeDescription;
    }

    public String getTypeDescription() {
        return typeDescription;
    }
}
