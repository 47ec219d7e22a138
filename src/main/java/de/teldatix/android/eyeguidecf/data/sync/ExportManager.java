/*
 * Builds user-facing exports of what the user has saved for trade-fair entities: a plain-text
 * summary of favourites, or a ZIP archive of notes, picture notes and downloaded attachments.
 * buildDetailText walks a fixed list of entity types through their detail repositories and
 * assembles CRLF-separated text. The ZIP methods write files into a caller-supplied work
 * directory, laid out by getEntryDirectory and getEntityDirectory. They then zip that directory
 * into the temp folder and empty it again. getCategoryLabel supplies both the text headings and
 * the folder names, so both follow the device language.
 */
package de.teldatix.android.eyeguidecf.data.sync;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.brand.Brand;
import de.teldatix.android.eyeguidecf.company.query.CompanyQuery;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.resources.EntityResource;
import de.teldatix.android.eyeguidecf.resources.EntityResourceQuery;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.favourite.db.FavouriteDb.NotesTable;
import de.teldatix.android.eyeguidecf.favourite.db.FavouriteDb.PicNotesTable;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds no instance state; only the two shared date formats are reused across calls.
 */
class ExportManager {

	/**
	 * Both patterns end in an underscore so a sanitized title can be appended directly to form a
	 * folder name.
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmm_");
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_");

	public ExportManager() {
	}

	/**
	 * Maps an entity class through EntityType to a localized plural label, with related types
	 * sharing one label, such as TALK and PRIVATE_TALK. Any type without a case, or one the switch
	 * reaches without a match, leaves the result null.
	 */
	private String getCategoryLabel(Class entityClass) {

		String result = null;

		switch (EntityType.fromEntityClass(entityClass)) {
			case JOB:
				result = EyeGuideCFApp.getInstance()
						.getString(R.string.jobs_text);
				break;

			case COMPANY:
				result = EyeGuideCFApp.getInstance()
						.getString(R.string.companies_text);
				break;

			case TALK:
			case PRIVATE_TALK:
				result = EyeGuideCFApp.getInstance()
						.getString(R.string.talks_text);
				break;

			case PRODUCT:
				result = EyeGuideCFApp.getInstance()
						.getString(R.string.products_text);
				break;

			case PERSON:
			case PRIVATE_CONTACT:
			case NETWORKER:
				result = EyeGuideCFApp.getInstance()
						.getString(R.string.persons_text);
				break;

			case BRAND:
				result = EyeGuideCFApp.getInstance()
						.getString(R.string.brands_text);
				break;

			case PRESSINFO:
				result = EyeGuideCFApp.getInstance()
						.getString(R.string.infos_text);
				break;

			case VEHICLE:
				result = EyeGuideCFApp.getInstance()
						.getString(R.string.vehicles_text);
				break;

			case LICENSE:
				result = EyeGuideCFApp.getInstance()
						.getString(R.string.licenses_text);
				break;
			case THEME:
				result = EyeGuideCFApp.getInstance()
						.getString(R.string.themes_text);
				break;
		}

		return result;
	}

	public String buildDetailText() {

		StringBuilder sb = new StringBuilder();

		// This list fixes the order of sections in the output; PRIVATE_TALK, PRIVATE_CONTACT and
		// NETWORKER are not iterated here.
		List<EntityType> types = Arrays.asList(EntityType.COMPANY, EntityType.TALK, EntityType.PRODUCT, EntityType.VEHICLE, EntityType.BRAND,
				EntityType.PRESSINFO, EntityType.JOB, EntityType.LICENSE, EntityType.THEME, EntityType.PERSON);

		for (EntityType type : types) {

			// A type without a detail loader, or with no items, is skipped entirely, so it gets no
			// heading either.
			ItemRepository repository = Repository.createDetailLoader(type.getEntityClass());

			if (repository == null) {
				continue;
			}

			ArrayList<Item> items = repository.findAll(LoadMode.DETAIL);

			if (items == null || items.isEmpty()) {
				continue;
			}

			// Each section starts with its label and a colon, for example "Companies:" followed by
			// CRLF.
			sb.append(getCategoryLabel(type.getEntityClass()));
			sb.append(":\r\n");

			for (Item _item : items) {

				// Items get a bullet at two tabs; talks and press infos instead get a bulleted
				// date line and then the title at three tabs.
				String indent = "\t\t• ";

				if (type == EntityType.TALK) {

					sb.append(indent);
					Lecture talk = (Lecture) _item;
					sb.append(CommonUtils.formatDateRangeOptional(talk.getBeginDate(), talk.getEndDate(), true));
					sb.append(":\r\n");
					indent = "\t\t\t";
				}
				else if (type == EntityType.PRESSINFO) {

					sb.append(indent);
					sb.append(CommonUtils.formatLocalDate(((PressInfo) _item).getDate()));
					sb.append(":\r\n");
					indent = "\t\t\t";
				}

				sb.append(indent);
				sb.append(_item.getTitle());

				// When bit value 8 of the rank is set, a check mark follows the title; talks are
				// not tested here.
				if (type != EntityType.TALK && type != EntityType.PRIVATE_TALK) {

					if ((((FlaggedItem) _item).getRank() & 8) != 0) {
						sb.append(" ✓");
					}
				}

				sb.append("\r\n");

				if (type == EntityType.COMPANY) {

					// A company's combined field values are each written on their own line at
					// three tabs under the title.
					String[] fields = ((Stand) _item).combineValues(" ").toArray(new String[0]);

					for (String field : fields) {

						sb.append("\t\t\t");
						sb.append(field);
						sb.append("\r\n");
					}
				}
				else if (type == EntityType.TALK || type == EntityType.PRIVATE_TALK) {

					Lecture lecture = (Lecture) _item;

					// The location is preferred, and the city is used only when the location is
					// empty; nothing is written if both are empty.
					String info = !TextUtils.isEmpty(lecture.getLocation()) ? lecture.getLocation() : lecture.getCity();

					if (!TextUtils.isEmpty(info)) {

						sb.append("\t\t\t");
						sb.append(info);
						sb.append("\r\n");
					}
				}
				else if (type == EntityType.JOB) {

					// Jobs are reloaded by key to reach their company and URL, and two lines are
					// written for company name and city when a company is present.
					Job job = Repository.getJobDetail(_item.getKey());

					if (job.getCompany() != null) {

						sb.append("\t\t\t");
						sb.append(job.getCompany().getName());
						sb.append("\r\n");
						sb.append("\t\t\t");
						sb.append(job.getCompany().getCity());
						sb.append("\r\n");
					}

					if (!TextUtils.isEmpty(job.getUrl())) {

						sb.append("\t\t\t");
						sb.append(job.getUrl());
						sb.append("\r\n");
					}
				}
				else if (type == EntityType.PERSON) {

					PersonItem person = (PersonItem) _item;

					// Only an item whose exact class is PersonItem is replaced by the full detail
					// record; subclasses are used as they are.
					if (person.getClass() == PersonItem.class) {
						person = Repository.getPersonDetail(_item.getKey());
					}

					if (!TextUtils.isEmpty(person.getPosition())) {

						sb.append("\t\t\t");
						sb.append(person.getPosition());
						sb.append("\r\n");
					}

					if (!TextUtils.isEmpty(person.getCompany())) {

						sb.append("\t\t\t");
						sb.append(person.getCompany());
						sb.append("\r\n");
					}

					if (!TextUtils.isEmpty(person.getPhone())) {

						sb.append("\t\t\t");
						sb.append(person.getPhone());
						sb.append("\r\n");
					}

					if (!TextUtils.isEmpty(person.getMobile())) {

						sb.append("\t\t\t");
						sb.append(person.getMobile());
						sb.append("\r\n");
					}

					if (!TextUtils.isEmpty(person.getEmail())) {

						sb.append("\t\t\t");
						sb.append(person.getEmail());
						sb.append("\r\n");
					}
				}

				// When bit value 0x10 of the rank is set, the text stored through SyncManager for
				// this key and class is appended. It is split on CRLF so every paragraph gets the
				// three-tab indent.
				if ((((FlaggedItem) _item).getRank() & 0x10) != 0) {

					String text = SyncManager.getInstance().getText(_item.getKey(), type.getEntityClass());

					if (!TextUtils.isEmpty(text)) {

						String[] paragraphs = text.split("\r\n");

						for (String paragraph : paragraphs) {

							sb.append("\t\t\t");
							sb.append(paragraph);
							sb.append("\r\n");
						}
					}
				}
			}

			// Two blank lines separate one section from the next.
			sb.append("\r\n\r\n");
		}

		return sb.toString();
	}

	/**
	 * Copies existing image files into path as name_0001.jpeg, name_0002.jpeg and so on, and
	 * returns how many sources existed. Missing files are skipped without using a number, so refs
	 * [missing, a, b] yield name_0001 for a and name_0002 for b.
	 */
	private int copyImages(String[] refs, File path, String name, int resolution, CountListener progress) {

		int i = 0;

		for (String s : refs) {

			File source = new File(s);

			if (source.exists()) {

				i++;

				// The %04d pattern zero-pads the counter to four digits.
				File target = new File(path, String.format("%s_%04d", name, i) + ".jpeg");

				// 0 copies the original, 2 and 4 scale the image down by that factor
				switch (resolution) {

					case 0:
						StorageManager.INSTANCE.copyFile(source, target);
						break;

					case 2:
					case 4:

						BitmapFactory.Options options = new BitmapFactory.Options();
						// inSampleSize 2 halves width and height, a quarter of the pixels, and 4
						// divides each by four; the result is re-encoded as JPEG at quality 90.
						options.inSampleSize = resolution == 2 ? 2 : 4;

						try {

							Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);

							FileOutputStream out = new FileOutputStream(target);
							try {
								bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
							}
							finally {
								out.close();
							}

							// The bitmap is released right after writing, because one decoded
							// image per file is held at a time.
							bitmap.recycle();
							System.gc();
						}
						catch (Exception ex) {
							// A failed decode or write is logged and the loop goes on with the
							// next file.
							AppLogger.logSourceException(ExportManager.class, ex);
						}

						break;
				}

				// Progress advances once per existing source, whatever the resolution value or
				// outcome.
				progress.onAdvanced(1);
			}
		}

		return i;
	}

	/**
	 * Resolves companyId to a company and returns workDir/<companies label>/<company title>/<label
	 * of clazz>, creating the folders if needed.
	 */
	private File getEntityDirectory(File workDir, String companyId, Class clazz) {

		Stand firm = (Stand) new CompanyQuery().findOne(LoadMode.DETAIL, companyId);

		File parent = new File(workDir, getCategoryLabel(Stand.class));
		String name = StorageManager.INSTANCE.sanitizeFileName(firm.getTitle());
		parent = new File(parent, name);
		parent = new File(parent, getCategoryLabel(clazz));

		if (!parent.exists()) {
			parent.mkdirs();
		}

		return parent;

	}

	/**
	 * Returns the folder for one item, creating it. The default is workDir/<category
	 * label>/<name>, but brands, products, press infos and jobs with an owning id are nested under
	 * that company's folder.
	 */
	private File getEntryDirectory(File workDir, Item item) {

		File parent = new File(workDir, getCategoryLabel(item.getClass()));
		String name = null;

		if (item instanceof Lecture) {

			Lecture talk = (Lecture) item;
			// All-day talks get only the date prefix; timed talks also get hour and minute, so
			// talks on one day with the same title stay apart.
			name = (talk.isAllDay() ? dateFormat : dateTimeFormat).format(talk.getBeginDate());
			name += StorageManager.INSTANCE.sanitizeFileName(talk.getTitleText());
		}
		else if (item instanceof Stand) {
			name = StorageManager.INSTANCE.sanitizeFileName(((Stand) item).getTitle());
		}
		else if (item instanceof Brand) {

			Brand brand = (Brand) item;

			// The brand id is passed to getEntityDirectory as the company key.
			if (!TextUtils.isEmpty(brand.getBrandId())) {
				parent = getEntityDirectory(workDir, brand.getBrandId(), Brand.class);
			}

			name = StorageManager.INSTANCE.sanitizeFileName(brand.getTitle());
		}
		else if (item instanceof Product) {

			Product product = (Product) item;

			if (!TextUtils.isEmpty(product.getFirmId())) {
				parent = getEntityDirectory(workDir, product.getFirmId(), item.getClass());
			}

			name = StorageManager.INSTANCE.sanitizeFileName(product.getTitle());
		}
		else if (item instanceof PressInfo) {

			PressInfo info = (PressInfo) item;

			if (!TextUtils.isEmpty(info.getFirmId())) {
				parent = getEntityDirectory(workDir, info.getFirmId(), PressInfo.class);
			}

			// Press infos are prefixed with their date so they sort chronologically in the folder.
			name = dateFormat.format(info.getDate());
			name += StorageManager.INSTANCE.sanitizeFileName(info.getTitle());
		}
		else if (item instanceof Job) {

			Job job = (Job) item;

			if (!TextUtils.isEmpty(job.getFirmaId())) {
				parent = getEntityDirectory(workDir, job.getFirmaId(), Job.class);
			}

			name = StorageManager.INSTANCE.sanitizeFileName(job.getTitle());
		}

		// For an item matching none of the branches, name stays null.
		parent = new File(parent, name);

		if (!parent.exists()) {
			parent.mkdirs();
		}

		return parent;
	}

	/**
	 * Exports one entity class in three passes: text notes, picture notes, then attachments from
	 * resources whose class is clazz. Returns the number of files written, summed over all three.
	 */
	private int exportEntries(File workDir, int imageQuality, Class clazz, CountListener progress, ArrayList<EntityResource> resources) {

		int result = 0;

		ItemRepository repository = Repository.createLoader(clazz);

		// Notizen exportieren

		BuiltQuery builtQuery = NotesTable.selectNotesForType(clazz);

		Cursor cursor = Database.getInstance()
				.rawQuery(builtQuery.getSql(), builtQuery.getArgs());

		if (cursor != null) {

			try {

				while (cursor.moveToNext()) {

					// Missing columns fall back to an empty string, and notes whose entity no
					// longer resolves are skipped.
					String text = CursorValues.getString(cursor, "TEXT", "");
					String entityKey = CursorValues.getString(cursor, "ENTITY_ID", "");

					Item entity = repository.findOne(LoadMode.DETAIL, entityKey);

					if (entity != null) {

						// The entry folder is created before the text is checked, so an empty note
						// still leaves an empty folder.
						File path = getEntryDirectory(workDir, entity);

						if (!TextUtils.isEmpty(text)) {

							result++;

							// The note file is named after the sanitized entity title with a .txt
							// extension, written as UTF-8.
							StorageManager.INSTANCE.writeStringUtf8(new File(path, StorageManager.INSTANCE.sanitizeFileName(entity.getTitle()) + ".txt"),
									text, false);
						}
					}
				}

			}
			finally {
				cursor.close();
			}
		}

		// Bilder exportieren

		builtQuery = PicNotesTable.selectPicNoteColumns(-1, clazz);

		cursor = Database.getInstance()
				.rawQuery(builtQuery.getSql(), builtQuery.getArgs());

		if (cursor != null) {

			try {

				while (cursor.moveToNext()) {

					String entityKey = CursorValues.getString(cursor, "ENTITY_ID", "");

					Item entity = repository.findOne(LoadMode.DETAIL, entityKey);

					if (entity != null) {

						File path = getEntryDirectory(workDir, entity);

						// Image paths come from SyncManager for this key and class, not from the
						// cursor row.
						String[] fileRefs = SyncManager.getInstance().getFileNames(entityKey, clazz);

						if (fileRefs != null && fileRefs.length > 0) {

							// The sanitized entity title becomes the image name prefix, and
							// imageQuality is passed as copyImages' resolution.
							result += copyImages(fileRefs, path, StorageManager.INSTANCE.sanitizeFileName(entity.getTitle()),
									imageQuality, progress);
						}
					}
				}

			}
			finally {
				cursor.close();
			}
		}

		// Only resources whose entity class is exactly clazz are handled in this pass.
		for (EntityResource resource : resources) {

			if (resource.getEntityClass() == clazz) {

				Item entity = repository.findOne(LoadMode.DETAIL, resource.getEntityId());

				if (copyAttachment(workDir, entity, resource.getUrl())) {
					result++;
				}
			}
		}

		return result;
	}

	/**
	 * Copies one downloaded file into the entity's folder, keeping its file name, and returns
	 * true. A null entity copies nothing and returns false, so callers count only copied
	 * attachments.
	 */
	private boolean copyAttachment(File workDir, Item entity, String fileRef) {

		if (entity != null) {

			File path = getEntryDirectory(workDir, entity);

			File source = DownloadDb.getInstance()
					.getDownloadedFile(fileRef);

			File target = new File(path, source.getName());

			StorageManager.INSTANCE.copyFile(source, target);

			return true;
		}

		return false;
	}

	/**
	 * Exports only the downloaded attachments of all entity resources, without notes or images.
	 * Returns the ZIP in the temp directory, named after the sanitized app name, or null when no
	 * attachment was copied.
	 */
	public File exportZip(File workDir, CountListener progress) {

		File file = new File(StorageManager.INSTANCE.getTempDir(),
				StorageManager.INSTANCE.sanitizeFileName(EyeGuideCFApp.getInstance().getString(R.string.app_name)) + ".zip");

		try {

			ArrayList<Item> resources = new EntityResourceQuery().findAll(LoadMode.DETAIL);

			int count = 0;

			// The Item list is cast through a raw ArrayList so it can be iterated as
			// EntityResource.
			for (EntityResource resource : (ArrayList<EntityResource>) (ArrayList) resources) {

				ItemRepository repository = Repository.createLoader(resource.getEntityClass());

				Item entity = repository.findOne(LoadMode.DETAIL, resource.getEntityId());

				if (copyAttachment(workDir, entity, resource.getUrl())) {
					count++;
				}
			}

			// Returning here still runs the finally block, so workDir is emptied even when nothing
			// is zipped.
			if (count <= 0) {
				return null;
			}

			try {
				// Logging the file tree is kept from failing the export by swallowing any
				// exception.
				AppLogger.logFileTreeDetailed(workDir, true, true, true);
			}
			catch (Exception ignore) {
			}

			StorageManager.INSTANCE.zipDirectory(file, workDir, progress);

			StorageManager.INSTANCE.cleanDirectory(workDir, true);
		}
		finally {
			StorageManager.INSTANCE.cleanDirectory(workDir, true);
		}

		return file;
	}

	private int exportPressInfos(File workDir, int imageQuality, CountListener progress, ArrayList<EntityResource> resources) {

		return exportEntries(workDir, imageQuality, PressInfo.class, progress, resources);
	}

	private int exportTalks(File workDir, int imageQuality, CountListener progress, ArrayList<EntityResource> resources) {

		return exportEntries(workDir, imageQuality, Lecture.class, progress, resources);
	}

	private int exportCompanies(File workDir, int imageQuality, CountListener progress, ArrayList<EntityResource> resources) {

		return exportEntries(workDir, imageQuality, Stand.class, progress, resources);
	}

	private int exportJobs(File workDir, int imageQuality, CountListener progress, ArrayList<EntityResource> resources) {

		return exportEntries(workDir, imageQuality, Job.class, progress, resources);
	}

	private int exportProducts(File workDir, int imageQuality, CountListener progress, ArrayList<EntityResource> resources) {

		return exportEntries(workDir, imageQuality, Product.class, progress, resources);
	}

	private int exportBrands(File workDir, int imageQuality, CountListener progress, ArrayList<EntityResource> resources) {

		return exportEntries(workDir, imageQuality, Brand.class, progress, resources);
	}

	private int exportVehicles(File workDir, int imageQuality, CountListener progress, ArrayList<EntityResource> resources) {

		return exportEntries(workDir, imageQuality, Vehicle.class, progress, resources);
	}

	/**
	 * Runs exportEntries for seven classes in a fixed order against one shared resource list and
	 * zips the result. Returns null when the combined count is zero; workDir is emptied in every
	 * case.
	 */
	public File exportFilteredZip(File workDir, int imageQuality, CountListener progress) {

		File file = new File(StorageManager.INSTANCE.getTempDir(),
				StorageManager.INSTANCE.sanitizeFileName(EyeGuideCFApp.getInstance().getString(R.string.app_name)) + ".zip");

		try {

			ArrayList resources = new EntityResourceQuery().findAll(LoadMode.DETAIL);

			int count = 0;

			// Each call only adds files under workDir, so the order affects progress reporting,
			// not the archive contents.
			count += exportTalks(workDir, imageQuality, progress, resources);
			count += exportCompanies(workDir, imageQuality, progress, resources);
			count += exportBrands(workDir, imageQuality, progress, resources);
			count += exportProducts(workDir, imageQuality, progress, resources);
			count += exportVehicles(workDir, imageQuality, progress, resources);

			count += exportPressInfos(workDir, imageQuality, progress, resources);
			count += exportJobs(workDir, imageQuality, progress, resources);

			if (count <= 0) {
				return null;
			}

			try {
				AppLogger.logFileTreeDetailed(workDir, true, true, true);
			}
			catch (Exception ignore) {
			}

			// Zipping must happen before the cleanup on the next line, which deletes the files
			// just collected.
			StorageManager.INSTANCE.zipDirectory(file, workDir, progress);

			StorageManager.INSTANCE.cleanDirectory(workDir, true);
		}
		finally {
			StorageManager.INSTANCE.cleanDirectory(workDir, true);
		}

		return file;
	}
}
