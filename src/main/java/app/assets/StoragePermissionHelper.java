/*
 * Asks for WRITE_EXTERNAL_STORAGE through a platform Fragment attached to the activity under a
 * fixed tag. The first call adds this helper's own fragment and commits it at once before
 * requesting the permission. Later calls find an already attached fragment by the tag and request
 * through it instead. A null activity turns both paths into a no-op, and below API 23 no request
 * is made at all.
 */
package app.assets;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;

import org.jetbrains.annotations.Nullable;

public final class StoragePermissionHelper {

    public final Activity activity;

    public final String tag;

    public final Fragment fragment;

    /**
     * The activity may be null; every method then returns without doing anything.
     */
    public StoragePermissionHelper(@Nullable Activity activity) {
        this.activity = activity;
        this.tag = "Fragment_TAG";
        this.fragment = new Fragment();
    }

    /**
     * Returns null when there is no activity, no fragment manager, or no fragment under the tag.
     */
    private final Fragment findFragment() {
        Activity activity = this.activity;
        if (activity == null) {
            return null;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager == null) {
            return null;
        }
        return fragmentManager.findFragmentByTag(this.tag);
    }

    public final void requestStoragePermission() {
        // Because the tag is a constant, this also matches a fragment added earlier by another
        // helper instance, which is then used in place of this.fragment.
        if (findFragment() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Looked up again before use, and the request is skipped if the result is null.
                Fragment fragmentFindFragment = findFragment();
                if (fragmentFindFragment == null) {
                    return;
                }
                fragmentFindFragment.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 12121);
                return;
            }
            return;
        }
        Activity activity = this.activity;
        if (activity == null) {
            return;
        }
        FragmentTransaction fragmentTransactionBeginTransaction = activity.getFragmentManager().beginTransaction();
        fragmentTransactionBeginTransaction.add(this.fragment, this.tag);
        // commitNow, available from API 24, attaches the fragment before requestPermissions is
        // called; the older commit is run at once by executePendingTransactions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fragmentTransactionBeginTransaction.commitNow();
        } else {
            fragmentTransactionBeginTransaction.commit();
            activity.getFragmentManager().executePendingTransactions();
        }
        // Runtime permission requests exist only from API 23, so on older versions the fragment is
        // attached but nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.fragment.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 12121);
        }
    }
}
