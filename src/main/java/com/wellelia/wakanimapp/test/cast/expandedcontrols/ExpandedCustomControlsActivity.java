package com.wellelia.wakanimapp.test.cast.expandedcontrols;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * Full-screen controller for the media playing on the cast device. The Cast framework opens it
 * from the cast notification and the mini controller (see CastOptionsProvider).
 */
public class ExpandedCustomControlsActivity extends ExpandedControllerActivity {
}
