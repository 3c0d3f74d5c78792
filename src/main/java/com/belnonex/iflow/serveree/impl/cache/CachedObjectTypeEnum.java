package com.belnonex.iflow.serveree.impl.cache;

/**
 * The kinds of object the ObjectCache holds.
 */
public final class CachedObjectTypeEnum {

    public static final CachedObjectTypeEnum ProcDefAccess = new CachedObjectTypeEnum("ProcDefAccess");
    public static final CachedObjectTypeEnum ProcInstAccess = new CachedObjectTypeEnum("ProcInstAccess");

    private final String name;

    /**
     * The constructor is private, so the two constants are the only instances. They compare and
     * hash by identity as Hashtable keys.
     */
    private CachedObjectTypeEnum(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
