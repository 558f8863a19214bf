/*
 * Pairs a Work with a selection flag; selected starts false and work starts null until its setter
 * is called.
 */
package com.selmetor.management.library.participant;

import com.selmetor.framework.cloud.project.Work;

public class WorkSelectable {
    private boolean selected;
    private Work work;
    
    public boolean isSelected() {
        return selected;
    }
    
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    public Work getWork() {
        return work;
    }
    
    public void setWork(Work work) {
        this.work = work;
    }
}
