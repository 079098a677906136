/*
 * A single-constant enum declaring no fields or behavior.
 */
package com.belrorix.voxox.internal.database;

public enum DatabaseSchema {
    INSTANCE;
}
