/*
 * Enumerates process kinds, each with a bit-flag number, and tests subtype by bit inclusion.
 * fromTypeNum and fromString look up constants by number, or by trimmed, upper-cased name.
 */
package com.bridarix.impl.descriptions;

public enum ProcessType {

    TE(1), SM(2), SSM(6);

    private final int typeNum;

    private ProcessType(int typeNum) {
        this.typeNum = typeNum;
    }

    public int getTypeNum() {
        return typeNum;
    }

    public boolean isTransaction() {
        return isSubType(TE);
    }

    public boolean isArchive() {
        return isSubType(SM);
    }

    public boolean isSubType(ProcessType type) {
        // True when every bit of type is set here: SSM (6, binary 110) contains SM (2, 010), so
        // SSM.isArchive() is true, while 6 & 1 is 0, so SSM.isTransaction() is false.
        return (typeNum & type.typeNum) == type.typeNum;
    }

    public static ProcessType fromTypeNum(int typeNum) {
        for (ProcessType type : values()) {
            if (typeNum == type.typeNum) {
                return type;
            }
        }
        throw new IllegalArgumentException("No ProcessType with type number " + typeNum);
    }

    public static ProcessType fromString(String input) {
        return ProcessType.valueOf(input.trim().toUpperCase());
    }
}
