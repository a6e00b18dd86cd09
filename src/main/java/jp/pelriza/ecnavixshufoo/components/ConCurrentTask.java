/*
 * Runs doInBackground on a shared cached thread pool and hands its result to onPostExecute on the
 * main thread through a Handler. onPreExecute runs inside execute on the calling thread before the
 * work is queued. A cached pool starts a new thread when none is idle, so tasks do not queue
 * behind each other.
 */
package jp.pelriza.ecnavixshufoo.components;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AsyncTask相当の非同期処理
 * <p>
 * doInBackgroundはワーカースレッドで並列に実行し(タスク同士で結果を待ち合わせるため直列にはしない)、
 * onPostExecuteはメインスレッドで呼び出す。executeはどのスレッドからでも呼び出せる。
 * </p>
 */
public abstract class ConCurrentTask<Params, Result> {

	/** 全タスク共通のスレッドプール */
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	public ConCurrentTask() {
	}

	/**
	 * execute()を呼び出したスレッドで、バックグラウンド処理の前に呼ばれる
	 */
	protected void onPreExecute() {
	}

	/**
	 * ワーカースレッドで実行する処理
	 */
	@SuppressWarnings("unchecked")
	protected abstract Result doInBackground(Params... params);

	/**
	 * doInBackgroundの結果を受け取る(メインスレッド)
	 */
	protected void onPostExecute(Result result) {
	}

	/**
	 * 処理を開始する
	 */
	@SuppressWarnings("unchecked")
	public void execute(final Params... params) {
		onPreExecute();
		// If doInBackground throws, nothing is posted and onPostExecute is never called.
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				// A new Handler on the main looper works from any worker thread, because it does
				// not depend on the worker having a looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
	}
}
