/*
 * Groups an expandable panel's views in one plain holder: the outer class and Holder have private
 * constructors, so only Views can be created, and its public fields are set and read directly.
 */
package panel;

import android.view.View;

/**
 * An expandable panel's views, as ui.effects.ExpandPreDrawListener and CollapsePreDrawListener
 * animate them.
 */
public final class ExpandablePanel {
    private ExpandablePanel() {
    }

    public static final class Holder {
        private Holder() {
        }

        public static final class Views {
            /**
             * Every field starts null until a caller assigns it; nothing here checks that.
             */
            public View root;
            public View arrow;
            public View collapsedView;
            public View expandedContainer;
            public View expandedPrimary;
            public View expandedSecondary;
            public View bottomBar;
        }
    }
}
