package com.talrono.android.library.fragment;

/**
 * A screen whose list is loaded off the main thread, with progress shown meanwhile.
 */
public abstract class BaseListFragment extends BaseFragment {

	/**
	 * Progress is hidden here only on failure; on success loadList has to hide it itself.
	 */
	protected void loadListThread() {
		showProgress(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					loadList();
				} catch (Exception e) {
					showProgress(false);
					showError(e);
				}
			}
		}).start();
	}

	protected abstract void loadList() throws Exception;
}
