/*
 * Opens the editor, properties or rotate fragment in one container. Each public opener builds a
 * bundle with the arg_save_on_exit and arg_finish_on_exit flags and passes it through addFragment
 * to commitFragment, which replaces the container's content. Entries put on the back stack can be
 * named "first_fragment", and popToFirstFragment pops back through that entry.
 */
package app.navigation2;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.properties.EditorFragment;
import app.properties.PropertiesFragment;
import app.properties.RotateFragment;

import yo.app.R;

public abstract class FragmentNavigator {
    public static final int containerId = R.id.sky_eraser_fragment_container;

    private static Bundle buildArguments(boolean saveOnExit, boolean finishOnExit) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("arg_save_on_exit", saveOnExit);
        bundle.putBoolean("arg_finish_on_exit", finishOnExit);
        return bundle;
    }

    /**
     * The arguments are set only when the bundle is non-null. The last fragment in the manager's
     * list is hidden only when the transaction goes on the back stack, so popping that entry shows
     * it again.
     */
    private static void commitFragment(FragmentManager supportFragmentManager, Fragment fragment, Bundle bundle, boolean addToBackStack, boolean tagAsFirst, boolean replace) {
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        Fragment previous = null;
        if (!supportFragmentManager.getFragments().isEmpty()) {
            previous = supportFragmentManager.getFragments().get(supportFragmentManager.getFragments().size() - 1);
        }
        FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
        applyTransactionPolicy(beginTransaction);
        if (replace) {
            beginTransaction.replace(containerId, fragment);
        } else {
            beginTransaction.add(containerId, fragment);
        }
        if (addToBackStack) {
            if (previous != null) {
                beginTransaction.hide(previous);
            }
            beginTransaction.addToBackStack(tagAsFirst ? "first_fragment" : null);
        }
        // commit schedules the transaction, so the fragment is not yet attached when this method
        // returns.
        beginTransaction.commit();
    }

    public static void popToFirstFragment(FragmentManager supportFragmentManager) {
        // The inclusive pop removes the entry named first_fragment as well as every entry above
        // it.
        supportFragmentManager.popBackStack("first_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Always asks commitFragment to replace rather than add.
     */
    private static void addFragment(FragmentManager supportFragmentManager, Fragment fragment, Bundle bundle, boolean addToBackStack, boolean tagAsFirst) {
        commitFragment(supportFragmentManager, fragment, bundle, addToBackStack, tagAsFirst, true);
    }

    private static void applyTransactionPolicy(FragmentTransaction fragmentTransaction) {
    }

    public static void openFragment(FragmentManager fragmentManager, boolean takeFocus, boolean addToBackStack) {
        openFragmentAnimated(fragmentManager, takeFocus, addToBackStack, false);
    }

    /**
     * takeFocus decides whether the transaction goes on the back stack, and addToBackStack decides
     * whether it is named first_fragment. save_on_exit is always false and finish_on_exit takes
     * withAnimation.
     */
    public static void openFragmentAnimated(FragmentManager fragmentManager, boolean takeFocus, boolean addToBackStack, boolean withAnimation) {
        addFragment(fragmentManager, new EditorFragment(), buildArguments(false, withAnimation), takeFocus, addToBackStack);
    }

    public static void openFragmentReplace(FragmentManager fragmentManager, boolean save) {
        openFragmentWithSave(fragmentManager, save, false);
    }

    public static void openFragmentWithSave(FragmentManager fragmentManager, boolean takeFocus, boolean addToBackStack) {
        // Always goes on the back stack without a name; the two flags only fill the save and
        // finish arguments, in that order.
        addFragment(fragmentManager, new PropertiesFragment(), buildArguments(takeFocus, addToBackStack), true, false);
    }

    public static void openSecondaryFragment(FragmentManager fragmentManager, boolean takeFocus, boolean addToBackStack, boolean save) {
        openSecondaryFragmentWithFlags(fragmentManager, takeFocus, addToBackStack, save, false);
    }

    public static void openSecondaryFragmentWithFlags(FragmentManager fragmentManager, boolean takeFocus, boolean addToBackStack, boolean save, boolean clearStack) {
        // addToBackStack decides the back stack and takeFocus decides the first_fragment name;
        // save and clearStack fill the save and finish arguments.
        addFragment(fragmentManager, new RotateFragment(), buildArguments(save, clearStack), addToBackStack, takeFocus);
    }
}
