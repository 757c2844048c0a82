package com.zenrotro.meteotask.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;

import app.weather.SyncCancelCheck;
import app.weather.SyncFactory;
import app.weather.SyncOperation;

import policy.SyncPolicy;

/**
 * Update weather info with the new Job API
 **/
@TargetApi(Build.VERSION_CODES.M)
public class ScheduledService extends JobService {
	/**
	 * Task to update weather info from a scheduled job
	 */
	@SuppressLint("StaticFieldLeak")
	private class UpdateTask extends AsyncTask<Void, Void, Boolean>
			implements SyncCancelCheck {
		private SyncOperation loader;
		private JobParameters jobParameters;

		/**
		 * New task
		 * @param context a valid context
		 * @param parameters JobScheduler definitions
		 * @param invalidate invalidate cache
		 * @param force notification flag passed to the sync factory
		 */
		public UpdateTask(Context context,
				   JobParameters parameters,
				   boolean invalidate,
				   boolean force) {
			this.jobParameters = parameters;
			this.loader = SyncFactory.createSyncWithCancel(
					context,
					invalidate,
					force,
					this);
		}

		/**
		 * A true result from doInBackground asks the scheduler to reschedule the job with the
		 * backoff policy.
		 */
		@Override
		protected void onCancelled(Boolean aBoolean) {
			if (aBoolean!=null && aBoolean)
					jobFinished(jobParameters, true);
			else
				jobFinished(jobParameters, false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result!=null && result)
				jobFinished(jobParameters, true);
			else
				jobFinished(jobParameters, false);
		}

		/**
		 * The sync operation polls this to stop early once onStopJob cancels the task.
		 */
		@Override
		public boolean isStopRequested() {
			return isCancelled();
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			return loader.runSync();
		}
	}

	private UpdateTask task;

	/**
	 * Cancel scheduled jobs
	 * @param context a valid context
	 */
	public static void cancelScheduled(Context context) {
		JobScheduler js = (JobScheduler) context.getSystemService(
				Context.JOB_SCHEDULER_SERVICE);
		if (js==null)
			return;
		// This removes every job of this app, not only id 1.
		js.cancelAll();
	}

	/**
	 * Schedule the update job
	 * @param context a valid context
	 * @param extras configurations for the JobInfo
	 */
	public static void schedule(Context context, PersistableBundle extras) {
		JobScheduler js = (JobScheduler) context.getSystemService(
					Context.JOB_SCHEDULER_SERVICE);
		if (js==null)
			return;
		ComponentName component = new ComponentName(
				context, ScheduledService.class);
		// Job id 1, 30 s initial exponential backoff, and it runs only when some network is
		// available.
		JobInfo.Builder builder = new JobInfo.Builder(1, component)
				.setExtras(extras)
				.setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		// Any pending job is replaced, so only one job with the latest extras exists.
		js.cancelAll();
		try {
			js.schedule(builder.build());
		} catch (Exception e) {
			// Ignored
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		SyncPolicy policy = new SyncPolicy(this);
		// Returning false tells the scheduler no work is pending and the job is done.
		if (!policy.isSyncAllowed()) return false;
		// Start on a task
		PersistableBundle bundle = params.getExtras();
		boolean invalidate = bundle.getBoolean("com.zenrotro.meteotask.services.extra.INVALIDATE",
				false);
		boolean force = bundle.getBoolean("com.zenrotro.meteotask.services.extra.NOTIF",
				false);
		task = new UpdateTask(this, params,
				invalidate, force);
		task.execute();
		// True keeps the job alive; jobFinished is called later from onPostExecute or onCancelled.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// cancel(false) does not interrupt the thread; the loader notices through isStopRequested.
		// Returning true asks for a retry.
		task.cancel(false);
		return true;
	}
}
