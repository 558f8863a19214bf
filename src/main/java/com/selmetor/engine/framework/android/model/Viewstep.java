/*
 * Step subclass that declares no members of its own and adds only a distinct type.
 */
package com.selmetor.engine.framework.android.model;

import com.selmetor.engine.framework.api.model.Step;

public class Viewstep extends Step {

}
