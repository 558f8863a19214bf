package com.selmetor.management.library.content;

/**
 * The user interface widget implementing this interface will be notified whenever an item has changed, so it can
 * update its UI components to reflect the changes.
 */
public interface ComponentSectionObserver<ALARM> {

    public void modifiedItem(ALARM _materialListItem);

    public void addedItem(ALARM _materialListItem);

    public void deletedEntry(ALARM _materialListItem);

    /**
     * Only positions are reported, not the item, so the observer must reorder its own list.
     */
    public void movedItem(int fromPosition, int toPosition);

}
