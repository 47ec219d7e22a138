/*
 * Binds a Job into a list row with the job title and a "stand name - city" info line. The logo
 * comes from a file, or, when no file exists and the config allows it, a one-letter placeholder
 * from the job name is shown. When a file exists, the logo follows the cache-then-async path
 * shared with the other holders. bindImage re-reads the cache for the same file.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;

import java.io.File;

public final class JobHolder extends FavoritableHolder
{
	private final ImageView logoView;
	private final TextView placeholderView;
	private final TextView titleView;
	private final TextView infoView;
	private final View root;

	JobHolder(View view)
	{
		super(view, 0);
		// Clears the inherited actionView field for job rows, as LicenseHolder also does.
		actionView = null;
		logoView = (ImageView) view
				.findViewById(R.id.list_item_job_logo);
		placeholderView = (TextView) view
				.findViewById(R.id.list_item_job_placeholder);

		titleView = (TextView) view.findViewById(R.id.list_item_job_text);
		infoView = (TextView) view.findViewById(R.id.list_item_job_info);
		root = view;
	}

	private static File jobLogoFile(Job job)
	{
		final String image = job.getLogo();
		return StorageManager.INSTANCE.getJobsDir(image);
	}

	@Override
	public void bind(Item item)
	{
		final Job job = (Job) item;
		this.item = job;
		File logoFile = jobLogoFile(job);

		// Logo and placeholder are both hidden first, so a reused row shows neither unless the
		// placeholder condition below holds.
		if (logoFile == null)
		{
			logoView.setVisibility(View.GONE);
			placeholderView.setVisibility(View.GONE);
			String jobName = job.getName();
			if (AppConfig.isLogoPlaceholderEnabled() &&!TextUtils.isEmpty(jobName))
			{
				placeholderView.setVisibility(View.VISIBLE);
				// For example, the name "Welder" gives "W". The empty check above keeps substring
				// from failing on an empty name.
				placeholderView.setText(job.getName().substring(0, 1));
			}
		}
		else
		{
			// The placeholder stays hidden whenever a file exists, even while the bitmap is still
			// loading asynchronously.
			placeholderView.setVisibility(View.GONE);
			if (!ItemViewBinder.loadImage(logoFile, logoView))
			{
				loadImageAsync(logoFile, item);
			}
		}

		// Reset on every bind so a reused row drops any background colour set elsewhere.
		root.setBackgroundColor(Color.TRANSPARENT);
		if (!isFavoriteActive())
		{
			bindModeImage();
		}
		titleView.setText(job.getJobTitle());
		Stand company = job.getCompany();
		// For example, stand "B12" in city "Berlin" gives "B12 - Berlin", and no city gives "B12".
		// Without a company the string stays empty and showText hides infoView.
		String title = "";
		if (company != null)
		{
			String city = company.getCity();
			if (!TextUtils.isEmpty(city))
				title = company.getStandName() + " - " + city;
			else
				title = company.getStandName();
		}
		ItemViewBinder.showText(title, infoView);
	}

	@Override
	protected void bindImage(Item item)
	{
		final Job job = (Job) item;
		File logoFile = jobLogoFile(job);
		ItemViewBinder.loadImage(logoFile, logoView);
	}
}
