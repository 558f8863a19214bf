/*
 * Lets a host activity receive the details edit fragment and its saved state.
 */
package com.selmetor.management.library.profile;

import android.os.Bundle;

public interface ProfileEditFragmentsContainer {
    void setDetailsFragment(ProfileDetailsEditFragment detailsFragment, Bundle savedInstanceState);
}
