package nz.co.meldavia.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;

import java.lang.reflect.Field;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A fragment that sets a unique Fragment#mWho through reflection so that its LoaderManager
 * keeps the same identity
 */
abstract public class JSALoaderFragment extends Fragment {
	/**
	 * Set only after the first successful reflective write; null means the default identity is in
	 * use.
	 */
	private String mUniqueFragmentId;
	
	@Override
	public LoaderManager getLoaderManager() {
		if (mUniqueFragmentId != null) {	
			// Reapplied on every call because the fragment framework may assign mWho again.
			setWhoValue(mUniqueFragmentId);
			return super.getLoaderManager();
		}
		
		final String uniqueFragmentId = getUniqueFragmentId();
		if (uniqueFragmentId == null) {
			return super.getLoaderManager();
		}
		
		// If the write fails the id is not cached, so the next call tries again.
		if(setWhoValue(uniqueFragmentId)) {
			mUniqueFragmentId = uniqueFragmentId;
		}
		
		return super.getLoaderManager();
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		//reapply the unique id before the lifecycle call
		if (mUniqueFragmentId != null) {	
			setWhoValue(mUniqueFragmentId);
		}
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		//reapply the unique id before the lifecycle call
		if (mUniqueFragmentId != null) {	
			setWhoValue(mUniqueFragmentId);
		}
		
		super.onStart();
	}
	
	@Override
	public void onResume() {
		//reapply the unique id before the lifecycle call
		if (mUniqueFragmentId != null) {	
			setWhoValue(mUniqueFragmentId);
		}
		
		super.onResume();
	}
	
	/**
	 * 
	 * 
	 * @return false if the field could not be set
	 */
	private boolean setWhoValue(final String uniqueFragmentId) {
		try {
			// Depends on the private field name in the support Fragment class; if it is absent,
			// false is returned and the default identity is kept.
			Field mWho = Fragment.class.getDeclaredField("mWho");
			mWho.setAccessible(true);
			mWho.set(this, uniqueFragmentId);
			
			return true;
			
		} catch (NoSuchFieldException e) {
			JSALogUtil.e("error setting Fragment.#mWho field", e);
		} catch (IllegalArgumentException e) {
			JSALogUtil.e("error setting Fragment.#mWho field", e);
		} catch (IllegalAccessException e) {
			JSALogUtil.e("error setting Fragment.#mWho field", e);
		}
		
		return false;
	}
	
	/**
	 * 
	 * @return a unique id for this fragment, or null to keep the default identity
	 */
	abstract protected String getUniqueFragmentId();
}
