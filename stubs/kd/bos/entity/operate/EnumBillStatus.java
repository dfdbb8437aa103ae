package kd.bos.entity.operate;

/** Stand-in of the host platform's bill statuses: A saved, B submitted, C audited, D (reopened). */
public enum EnumBillStatus {
    A, B, C, D
}
