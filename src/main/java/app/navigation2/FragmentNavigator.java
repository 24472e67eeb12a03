package app.navigation2;

import android.os.Bundle;

import androidx.fragment.app.E_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.w_2;

import app.properties.EditorFragment;
import app.properties.PropertiesFragment;
import app.properties.RotateFragment;

import yo.app.R;

public abstract class FragmentNavigator {
    public static final int containerId = R.id.sky_eraser_fragment_container;

    /**
     * Packs the two exit flags under fixed argument keys.
     */
    private static Bundle buildArguments(boolean saveOnExit, boolean finishOnExit) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("arg_save_on_exit", saveOnExit);
        bundle.putBoolean("arg_finish_on_exit", finishOnExit);
        return bundle;
    }

    private static void commitFragment(w_2 supportFragmentManager, Fragment fragment, Bundle bundle, boolean addToBackStack, boolean tagAsFirst, boolean replace) {
        // A null bundle leaves any arguments already set on the fragment untouched.
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        Fragment previous = null;
        // The last fragment in the manager's list counts as the previous one; an empty list means
        // none.
        if (!supportFragmentManager.w0().isEmpty()) {
            previous = supportFragmentManager.w0().get(supportFragmentManager.w0().size() - 1);
        }
        E_2 beginTransaction = supportFragmentManager.q();
        applyTransactionPolicy(beginTransaction);
        if (replace) {
            beginTransaction.p(containerId, fragment);
        } else {
            beginTransaction.b(containerId, fragment);
        }
        if (addToBackStack) {
            if (previous != null) {
                beginTransaction.n(previous);
            }
            // The first_fragment tag is what popToFirstFragment returns to.
            beginTransaction.g(tagAsFirst ? "first_fragment" : null);
        }
        beginTransaction.h();
    }

    public static void popToFirstFragment(w_2 supportFragmentManager) {
        supportFragmentManager.d1("first_fragment", 1);
    }

    /**
     * Always replaces the container's fragment; the add branch of commitFragment is never reached
     * from here.
     */
    private static void addFragment(w_2 supportFragmentManager, Fragment fragment, Bundle bundle, boolean addToBackStack, boolean tagAsFirst) {
        commitFragment(supportFragmentManager, fragment, bundle, addToBackStack, tagAsFirst, true);
    }

    private static void applyTransactionPolicy(E_2 fragmentTransaction) {
    }

    public static void openFragment(w_2 fragmentManager, boolean takeFocus, boolean addToBackStack) {
        // Without animation, finish-on-exit is false.
        openFragmentAnimated(fragmentManager, takeFocus, addToBackStack, false);
    }

    public static void openFragmentAnimated(w_2 fragmentManager, boolean takeFocus, boolean addToBackStack, boolean withAnimation) {
        // takeFocus decides the back-stack entry and addToBackStack the first_fragment tag;
        // save-on-exit is always false.
        addFragment(fragmentManager, new EditorFragment(), buildArguments(false, withAnimation), takeFocus, addToBackStack);
    }

    public static void openFragmentReplace(w_2 fragmentManager, boolean save) {
        // save becomes save-on-exit, and finish-on-exit is false.
        openFragmentWithSave(fragmentManager, save, false);
    }

    public static void openFragmentWithSave(w_2 fragmentManager, boolean takeFocus, boolean addToBackStack) {
        // Always adds a back-stack entry without the first_fragment tag; the two flags become the
        // save and finish exit arguments.
        addFragment(fragmentManager, new PropertiesFragment(), buildArguments(takeFocus, addToBackStack), true, false);
    }

    public static void openSecondaryFragment(w_2 fragmentManager, boolean takeFocus, boolean addToBackStack, boolean save) {
        openSecondaryFragmentWithFlags(fragmentManager, takeFocus, addToBackStack, save, false);
    }

    public static void openSecondaryFragmentWithFlags(w_2 fragmentManager, boolean takeFocus, boolean addToBackStack, boolean save, boolean clearStack) {
        // addToBackStack decides the back-stack entry and takeFocus the first_fragment tag; save
        // and clearStack become the exit arguments.
        addFragment(fragmentManager, new RotateFragment(), buildArguments(save, clearStack), addToBackStack, takeFocus);
    }
}
