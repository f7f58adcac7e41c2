/*
 * Common superclass for the app's fragments; it adds only a no-argument constructor that calls
 * Fragment's.
 */
package app.diary.ui;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
	public BaseFragment() {
    	super();
    }
}
