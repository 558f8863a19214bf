package com.selmetor.management.library.steps;

import com.selmetor.engine.framework.api.model.Step;

class StepNotFound implements IfcStepAssign{

    @Override
    public void setDataForStep(Step step, StepArrayAdapter.ViewHolder holder, int position) {
        // no dedicated binding for this step type;
        // show its position and display content.
        if(step != null) {
            holder.header.setText("" + position);
            holder.subtitle.setText(step.getDisplayContent());
        }
    }

}
