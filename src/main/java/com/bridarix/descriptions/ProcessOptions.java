/*
 * Holds the storage-group option name and its all-groups value.
 */
package com.bridarix.descriptions;

public class ProcessOptions {

    public static String STORAGE_GROUP_OPTION = "--storage-group";
    public static String ALL_STORAGE_GROUP_VALUE = "ALL";
}
