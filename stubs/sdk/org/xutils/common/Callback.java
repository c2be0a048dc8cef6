/* Stand-in for xUtils 3: the callbacks of the asynchronous image loads, called on the main thread. */
package org.xutils.common;

public interface Callback {

	interface CommonCallback<ResultType> extends Callback {
		void onSuccess(ResultType result);

		void onError(Throwable ex, boolean isOnCallback);

		void onCancelled(CancelledException cex);

		void onFinished();
	}

	/** onCache gets the copy already cached; true takes it and skips the download. */
	interface CacheCallback<ResultType> extends CommonCallback<ResultType> {
		boolean onCache(ResultType result);
	}

	class CancelledException extends RuntimeException {
		public CancelledException(String detailMessage) {
			super(detailMessage);
		}
	}
}
