/*
 * ChoiceStep subclass that declares no members of its own.
 */
package com.selmetor.engine.framework.android.model;

public class MultiChoiceStep extends ChoiceStep {
}
