package com.selmetor.management.library;

/**
 * Interface to handle permissions on Entities
 */
public interface IPermissions<T> {
    /**
     * Determine if an Entity can edit.
     * @param obj The object being acted upon.
     * @return True if can edit.
     */
    public boolean canEdit(T obj, String permissionName);

    /**
     * Determine if and object can have as a child objects.
     * @param obj The object being acted upon.
     * @param childType The type of child object.
     * @return True if can create child.
     */
    public boolean canCreateChild(T obj, Class<R> childType, String permissionName);

    /**
     * Determine of object can be deleted from the local database
     * @param obj The object being acted upon.
     * @param permissionName The name of the permission being exchanged
     * @return True if can be deleted from local database
     */
    public boolean canDeleteLocally(T obj, String permissionName);

    /**
     * Determine of object can be deleted from the system, not simply locally
     * @param obj The object being acted upon.
     * @param permissionName The name of the permission being exchanged
     * @return True if object can be deleted from the system
     */
    public boolean canDeleteOnSystem(T obj, String permissionName);
}
