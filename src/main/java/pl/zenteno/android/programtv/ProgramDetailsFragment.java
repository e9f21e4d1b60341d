/*
 * Shows the details of one TV program entry and lets the user set or delete a reminder, share the
 * entry's URL, and open or close the description, cast and replay sections. onCreate reads the
 * program and channel ids from the arguments. onCreateView finds the views and loads the entry
 * from the MainActivity database, and bindEntry fills the views and installs the click listeners.
 * When no entry is stored, GetSingleEntryAsyncTask posts the ids to the server, stores the first
 * returned entry and binds it. The host activity can later call refreshEntry to rebuild the
 * replays once they are downloaded.
 */
package pl.zenteno.android.programtv;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramDetailsFragment extends Fragment {

	/**
	 * Entry being shown, or null when the database has none for programId. The click listeners
	 * read this field when they fire, so after refreshEntry replaces it they act on the reloaded
	 * object.
	 */
	private ProgramDetails entry;

	/**
	 * Screen and icon options differ only in their placeholder drawable. RGB_565 stores two bytes
	 * per pixel instead of four.
	 */
	private DisplayImageOptions screenOptions;
	private DisplayImageOptions iconOptions;

	private ImageView screenImage;
	private ImageView channelLogo;
	private ImageView shareButton;
	private ImageView alarmButton;
	private TextView titleView;
	private TextView timeView;
	private TextView detailsView;
	private TextView descriptionLabel;
	private TextView descriptionView;
	private TextView shortDescriptionView;

	private TextView castLabel;
	private TextView castCountView;
	private TextView castView;
	private TextView replaysLabel;
	private TextView replaysCountView;
	private ImageView star1;
	private ImageView star2;
	private ImageView star3;
	private ImageView star4;
	private ImageView star5;
	private ImageView ageImage;

	private RelativeLayout castLayout;
	private RelativeLayout replaysLayout;
	private LinearLayout ratingLayout;
	private LinearLayout replaysContainer;
	/**
	 * Set only when onCreateView found no entry and the network was available, so onDestroy has
	 * something to cancel.
	 */
	private GetSingleEntryAsyncTask entryTask;

	/**
	 * Starts at the program start time when the alarm button is clicked. The add dialog reads it
	 * to preset the picker and to check the chosen time, then overwrites its hour and minute.
	 */
	private Calendar reminderTime;

	/**
	 * -1 is the value used when the argument is absent; it is also sent to the server as is.
	 */
	private int programId = -1;
	private int channelId = -1;
	/**
	 * Set once the root view carries a valid string tag, so the description section opens as soon
	 * as the view is created.
	 */
	private boolean startExpanded = false;
	/**
	 * True until the first toggleSection call, which first puts the description and cast headers
	 * into their plain white and black colors.
	 */
	private boolean sectionsUnset = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.logEvent("ProgramDetailsFragment->", "onCreate");

		// Arguments survive recreation, so the ids come back from here and nothing is written in
		// onSaveInstanceState.
		Bundle args = getArguments();
		if (args != null) {
			programId = args.getInt("program_id", -1);
			channelId = args.getInt("channel_id", -1);
			Utils.logEvent("ProgramDetailsFragment->",
					"onCreate programId: " + programId);
		}

		screenOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.no_picture).showImageOnFail(R.drawable.no_picture)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).build();

		iconOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.no_icon).showImageOnFail(R.drawable.no_icon)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reloaded on each view creation, because onDestroy drops it.
		entry = mainActivity().getDatabase().getProgramDetails(programId);
		// Reset with each new view so the first toggle again clears the colors that bindEntry set.
		sectionsUnset = true;

		View rootView = inflater.inflate(R.layout.program_details, container, false);
		if (Utils.isValidString((String) rootView.getTag()))
			startExpanded = true;
		screenImage = (ImageView) rootView.findViewById(R.id.pd_iv_program_screen);
		channelLogo = (ImageView) rootView.findViewById(R.id.pd_iv_channel_logo);
		alarmButton = (ImageView) rootView.findViewById(R.id.pd_iv_alarm);
		shareButton = (ImageView) rootView.findViewById(R.id.pd_iv_share);
		titleView = (TextView) rootView.findViewById(R.id.pd_tv_program_title);
		timeView = (TextView) rootView.findViewById(R.id.pd_tv_program_time);
		detailsView = (TextView) rootView.findViewById(R.id.pd_tv_program_details);

		descriptionLabel = (TextView) rootView.findViewById(R.id.pd_tv_program_description_label);
		descriptionView = (TextView) rootView.findViewById(R.id.pd_tv_program_description);
		shortDescriptionView = (TextView) rootView.findViewById(R.id.pd_tv_program_description_short);
		castLabel = (TextView) rootView.findViewById(R.id.pd_tv_program_cast_label);
		castCountView = (TextView) rootView.findViewById(R.id.pd_tv_program_cast_count);
		castView = (TextView) rootView.findViewById(R.id.pd_tv_program_cast);

		replaysLabel = (TextView) rootView.findViewById(R.id.pd_tv_program_replays_label);
		replaysCountView = (TextView) rootView.findViewById(R.id.pd_tv_program_replays_count);

		castLayout = (RelativeLayout) rootView.findViewById(R.id.pd_rl_program_cast);
		replaysLayout = (RelativeLayout) rootView.findViewById(R.id.pd_rl_program_replays);
		ratingLayout = (LinearLayout) rootView.findViewById(R.id.pd_ll_rating);
		replaysContainer = (LinearLayout) rootView.findViewById(R.id.pd_ll_replays);

		replaysLayout.setVisibility(View.GONE);

		titleView.setTypeface(mainActivity().getRobotoLight());
		timeView.setTypeface(mainActivity().getRobotoLight());

		detailsView.setTypeface(mainActivity().getRobotoLight());
		descriptionView.setTypeface(mainActivity().getRobotoLight());
		shortDescriptionView.setTypeface(mainActivity().getRobotoLight());
		castView.setTypeface(mainActivity().getRobotoLight());

		descriptionLabel.setTypeface(mainActivity().getRobotoBold());
		castLabel.setTypeface(mainActivity().getRobotoBold());
		castCountView.setTypeface(mainActivity().getRobotoBold());
		replaysLabel.setTypeface(mainActivity().getRobotoBold());
		replaysCountView.setTypeface(mainActivity().getRobotoBold());

		star1 = (ImageView) rootView.findViewById(R.id.pd_iv_star_1);
		star2 = (ImageView) rootView.findViewById(R.id.pd_iv_star_2);
		star3 = (ImageView) rootView.findViewById(R.id.pd_iv_star_3);
		star4 = (ImageView) rootView.findViewById(R.id.pd_iv_star_4);
		star5 = (ImageView) rootView.findViewById(R.id.pd_iv_star_5);
		ageImage = (ImageView) rootView.findViewById(R.id.pd_iv_age);


		// With no stored entry and no network, nothing is fetched and bindEntry leaves the views
		// as the layout defines them.
		if (entry == null) {
			Utils.logEvent("ProgramDetailsFragment->", "onCreateView entryProgramDetails null");
			if (Utils.isNetworkAvailable(getActivity())) {
				entryTask = new GetSingleEntryAsyncTask();
				entryTask.execute();
			}
		}
		else {
			Utils.logEvent("ProgramDetailsFragment->", "onCreateView entryProgramDetails not null");
		}

		// Does nothing while entry is null. In that case the task's onPostExecute calls it again
		// once the entry has been stored.
		bindEntry();
		// Runs even without an entry, since it only touches views found above.
		if (startExpanded)
			toggleSection(0);
		Utils.sendPartialPageview(getContext());
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Cancels a running entry download, whose result would need the activity, and drops the
	 * options, entry and view references. onCreateView must run again before bindEntry or
	 * toggleSection use them.
	 */
	@Override
	public void onDestroy() {
		if (entryTask != null)
			entryTask.cancel(true);
		screenOptions = null;
		iconOptions = null;
		entry = null;
		screenImage = null;
		channelLogo = null;
		shareButton = null;
		alarmButton = null;
		titleView = null;
		timeView = null;
		detailsView = null;
		descriptionLabel = null;
		descriptionView = null;
		shortDescriptionView = null;
		castLabel = null;
		castCountView = null;
		castView = null;
		replaysLabel = null;
		replaysCountView = null;
		star1 = null;
		star2 = null;
		star3 = null;
		star4 = null;
		star5 = null;
		ageImage = null;
		castLayout = null;
		replaysLayout = null;
		ratingLayout = null;
		super.onDestroy();
	}

	private void bindEntry() {
		if (entry != null) {
			// A related count of -1 makes the activity download replays for this channel and
			// program. A count of 0 leaves the replays section hidden.
			if (entry.getRelatedCount() == -1 &&
					Utils.isNetworkAvailable(getActivity())) {
				mainActivity().runEntryDownloadTask("replays", String.valueOf(entry.getChannelId()),
						programId);
			}
			// The replays header is shown with its count while the rows themselves stay collapsed
			// until toggleSection(2).
			if (entry.getRelatedCount() > 0) {
				replaysCountView.setText(String.valueOf(entry.getRelatedCount()));
				replaysLayout.setVisibility(View.VISIBLE);
				replaysContainer.setVisibility(View.GONE);
				addReplays(entry.getSchedule());
			}
			Utils.logEvent("ProgramDetailsFragment->", "entryProgramDetails: " + entry.toString());
			// The activity title is cleared when the entry has no valid title, so an earlier
			// screen's title does not remain.
			mainActivity().setTitle(Utils.isValidString(entry.getTitle()) ? entry.getTitle() : "");
			// The image loader gets getImageUrl() as the screen-shot source and getChannelLogoUrl()
			// as the logo source.
			mainActivity().getImageLoader().displayImage(entry.getImageUrl(), screenImage, screenOptions);
			mainActivity().getImageLoader().displayImage(entry.getChannelLogoUrl(), channelLogo, iconOptions);
			titleView.setText(entry.getSummaryLine());
			timeView.setText(entry.getTimeAndTitle());
			detailsView.setText(entry.getDetailsText());

			descriptionLabel.setBackgroundColor(getResources().getColor(R.color.steal));
			descriptionLabel.setTextColor(getResources().getColor(R.color.white));

			int halfStars = entry.getStars();
			if (halfStars <= 0)
				ratingLayout.setVisibility(View.GONE);
			else {
				// halfStars counts half stars, from 1 (half a star) up to 10 (five stars)
				switch (halfStars) {
					// Each case n sets star number (n+1)/2 to gwiazdka_polowa_an when n is odd,
					// and every later star to gwiazdka_pusta_an. Earlier stars keep the layout's
					// image. For example, 7 gives stars 1 to 3 unchanged, star4 gwiazdka_polowa_an
					// and star5 gwiazdka_pusta_an. A value of 10 or more matches no case, so all
					// five keep the layout's image.
					case 1: {
						star1.setImageResource(R.drawable.gwiazdka_polowa_an);
						star2.setImageResource(R.drawable.gwiazdka_pusta_an);
						star3.setImageResource(R.drawable.gwiazdka_pusta_an);
						star4.setImageResource(R.drawable.gwiazdka_pusta_an);
						star5.setImageResource(R.drawable.gwiazdka_pusta_an);
						break;
					}
					case 2: {
						star2.setImageResource(R.drawable.gwiazdka_pusta_an);
						star3.setImageResource(R.drawable.gwiazdka_pusta_an);
						star4.setImageResource(R.drawable.gwiazdka_pusta_an);
						star5.setImageResource(R.drawable.gwiazdka_pusta_an);
						break;
					}
					case 3: {
						star2.setImageResource(R.drawable.gwiazdka_polowa_an);
						star3.setImageResource(R.drawable.gwiazdka_pusta_an);
						star4.setImageResource(R.drawable.gwiazdka_pusta_an);
						star5.setImageResource(R.drawable.gwiazdka_pusta_an);
						break;
					}
					case 4: {
						star3.setImageResource(R.drawable.gwiazdka_pusta_an);
						star4.setImageResource(R.drawable.gwiazdka_pusta_an);
						star5.setImageResource(R.drawable.gwiazdka_pusta_an);
						break;
					}
					case 5: {
						star3.setImageResource(R.drawable.gwiazdka_polowa_an);
						star4.setImageResource(R.drawable.gwiazdka_pusta_an);
						star5.setImageResource(R.drawable.gwiazdka_pusta_an);
						break;
					}
					case 6: {
						star4.setImageResource(R.drawable.gwiazdka_pusta_an);
						star5.setImageResource(R.drawable.gwiazdka_pusta_an);
						break;
					}
					case 7: {
						star4.setImageResource(R.drawable.gwiazdka_polowa_an);
						star5.setImageResource(R.drawable.gwiazdka_pusta_an);
						break;
					}
					case 8: {
						star5.setImageResource(R.drawable.gwiazdka_pusta_an);
						break;
					}
					case 9: {
						star5.setImageResource(R.drawable.gwiazdka_polowa_an);
						break;
					}
				}
			}
			// With no age rating, ageImage keeps whatever image the layout gives it.
			if (entry.getAgeRating() > 0)
				ageImage.setImageResource(Utils.getAgeRatingIcon(entry.getAgeRating()));
			descriptionView.setText(entry.getDescription());
			// Text of 150 characters or more is cut to its first 150 plus "...". A 200-character
			// text therefore shows 153 characters. getDescription() must be non-null here.
			if (entry.getDescription().length() >= 150)
				shortDescriptionView.setText(entry.getDescription().substring
						(0, 150) + "...");
			else
				shortDescriptionView.setText(entry.getDescription());
			castView.setText(entry.getCast());
			// Without cast, the section is hidden and its count left empty instead of showing 0.
			boolean noCast = entry.getCastCount() == 0;
			if (noCast)
				castLayout.setVisibility(View.GONE);
			castCountView.setText(noCast ? "" : String.valueOf(entry.getCastCount()));
			// A non-empty alarm time is the marker that a reminder exists. The add dialog
			// stores the alarm label in it, and the delete dialog sets it back to null.
			if (Utils.isValidString(entry.getAlarmTime()))
				alarmButton.setImageResource(R.drawable.alarm_image_reverse);
			// Clicking checks the alarm time at click time, so the same button deletes after an
			// add and adds after a delete without being rebound.
			alarmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Utils.isValidString(entry.getAlarmTime())) {
						showDeleteDialog(entry);
					}
					else {
						// Utils.parseDateTime must return a date for the entry's start string, or
						// setTime gets no usable value.
						reminderTime = Calendar.getInstance();
						reminderTime.setTime(Utils.parseDateTime(entry.getStartDateTime()));
						// Only milliseconds are cleared; seconds keep the parsed value.
						reminderTime.set(Calendar.MILLISECOND, 0);
						showAddReminderDialog(entry);
					}
				}
			});
			// Shares the details URL as plain text through the system chooser with a localized
			// title.
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, entry.getDetailsUrl());
					startActivity(Intent.createChooser(sendIntent, getString(R.string.sharing_info)));
				}
			});
			// Tapping the label or the short description opens the full description (section 0).
			// Cast is section 1 and replays section 2.
			descriptionLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSection(0);
				}
			});
			shortDescriptionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSection(0);
				}
			});
			castLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSection(1);
				}
			});
			replaysLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSection(2);
				}
			});
		}
	}

	/**
	 * Each call hides the short description for good and flips the chosen section between open
	 * (steal background, white text, body visible) and closed (white background, black text, body
	 * gone). Other sections keep their state. The first call resets the description and cast
	 * headers to closed colors before flipping.
	 */
	private void toggleSection(int section) {
		int white = getResources().getColor(R.color.white);
		int black = getResources().getColor(R.color.black);
		int steal = getResources().getColor(R.color.steal);
		if (sectionsUnset) {
			sectionsUnset = false;
			descriptionLabel.setBackgroundColor(white);
			descriptionLabel.setTextColor(black);
			castLayout.setBackgroundColor(white);
			castLabel.setTextColor(black);
			castCountView.setTextColor(black);
		}
		// Once any section is toggled, the short description stays hidden, because nothing makes
		// it visible again.
		shortDescriptionView.setVisibility(View.GONE);
		switch (section) {
			case 0: {
				// The open state is read from the body's visibility, so a layout that shows
				// descriptionView at start makes the first tap close it.
				if (descriptionView.getVisibility() != View.VISIBLE) {
					descriptionLabel.setBackgroundColor(steal);
					descriptionLabel.setTextColor(white);
					descriptionView.setVisibility(View.VISIBLE);
				}
				else {
					descriptionLabel.setBackgroundColor(white);
					descriptionLabel.setTextColor(black);
					descriptionView.setVisibility(View.GONE);
				}
				break;
			}
			case 1: {
				if (castView.getVisibility() != View.VISIBLE) {
					castLayout.setBackgroundColor(steal);
					castLabel.setTextColor(white);
					castCountView.setTextColor(white);
					castView.setVisibility(View.VISIBLE);
				}
				else {
					castLayout.setBackgroundColor(white);
					castLabel.setTextColor(black);
					castCountView.setTextColor(black);
					castView.setVisibility(View.GONE);
				}
				break;
			}
			case 2: {
				if (replaysContainer.getVisibility() != View.VISIBLE) {
					replaysLayout.setBackgroundColor(steal);
					replaysLabel.setTextColor(white);
					replaysLabel.setBackgroundColor(steal);
					replaysCountView.setTextColor(white);
					replaysCountView.setBackgroundColor(steal);
					replaysContainer.setVisibility(View.VISIBLE);
				}
				else {
					replaysLayout.setBackgroundColor(white);
					replaysLabel.setTextColor(black);
					replaysLabel.setBackgroundColor(white);
					replaysCountView.setTextColor(black);
					replaysCountView.setBackgroundColor(white);
					replaysContainer.setVisibility(View.GONE);
				}
				break;
			}
		}
	}

	/**
	 * Uses a plain Dialog with a custom layout so the title, OK and cancel texts can take the
	 * activity's fonts.
	 */
	private void showAddReminderDialog(final ProgramDetails details) {
		final Dialog dialog = new Dialog(getActivity());
		// Window features must be requested before setContentView, or the platform throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_add_reminder);
		final TextView titleText = (TextView) dialog.findViewById(R.id.tv_add_title);
		final TextView okView = (TextView) dialog.findViewById(R.id.tv_add_ok);
		final TextView cancelView = (TextView) dialog.findViewById(R.id.tv_add_cancel);
		titleText.setTypeface(mainActivity().getRobotoBold());
		okView.setTypeface(mainActivity().getRobotoLight());
		cancelView.setTypeface(mainActivity().getRobotoLight());
		final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.tp_add_time);
		timePicker.setIs24HourView(true);
		// The picker starts at the program's start hour and minute in 24-hour form.
		timePicker.setCurrentHour(reminderTime.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(reminderTime.get(Calendar.MINUTE));
		okView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the reminder may not be later than the program start
				if (timePicker.getCurrentHour() < reminderTime.get(Calendar.HOUR_OF_DAY) ||
						(timePicker.getCurrentHour() == reminderTime.get(Calendar.HOUR_OF_DAY) &&
								timePicker.getCurrentMinute() <= reminderTime.get(Calendar.MINUTE))) {
					// Only hour and minute change; the date stays the program's start date. For a
					// 20:15 start, 20:15 or 19:50 is accepted and 20:16 is rejected.
					reminderTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
					reminderTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());
					// The alarm row stores the formatted reminder time as its label and the
					// program id as its code.
					CategoryItem alarmItem = new CategoryItem();
					alarmItem.setLabel(Utils.formatDate(reminderTime.getTime()));
					alarmItem.setCode(details.getId());
					mainActivity().getDatabase().addAlarm(alarmItem);
					// The alarm passed to Utils.setAlarm and the label shown come from
					// getLastAlarm, read back after the insert, not from alarmItem.
					CategoryItem lastAlarm = mainActivity().getDatabase().getLastAlarm();
					Utils.setAlarm(mainActivity(), lastAlarm);
					// Updating the button and the entry here lets the next click on the alarm
					// button open the delete dialog.
					alarmButton.setImageResource(R.drawable.alarm_image_reverse);
					details.setAlarmTime(lastAlarm.getLabel());
					Toast.makeText(getActivity(), "Ustawiono przypomnienie na: " + lastAlarm.getLabel(), Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
				else
					Toast.makeText(getActivity(), getString(R.string.pd_toast_alarm_to_late), Toast.LENGTH_LONG).show();
			}
		});
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The alarm is removed only after the user confirms. The negative button just closes the
	 * dialog.
	 */
	private void showDeleteDialog(final ProgramDetails details) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.label_delete_question)
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog, int id) {
						// Alarms are deleted by program id, matching the code stored by the add
						// dialog.
						mainActivity().getDatabase().deleteAlarm(details.getId());
						details.setAlarmTime(null);
						alarmButton.setImageResource(R.drawable.alarm_image);
						// After the deletion, the scheduled alarm is set again from whatever
						// getLastAlarm now returns.
						Utils.setAlarm(mainActivity(), mainActivity().getDatabase().getLastAlarm());
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.label_no, null)
				.create();
		// The button colors are set after show(), because an AlertDialog builds its buttons when
		// first shown.
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().
				getColor(R.color.colorPrimary));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().
				getColor(R.color.colorPrimary));
	}

	/**
	 * Reloads the entry and rebuilds only the replays section. The container is emptied first so
	 * rows are not appended twice. With no stored entry for programId, or no related entries, the
	 * view is left unchanged.
	 */
	public void refreshEntry()
	{
		Utils.logEvent("ProgramDetailsFragment->", "notifyDataDownload");
		entry = mainActivity().getDatabase().getProgramDetails(programId);
		if (entry != null && entry.getRelatedCount() > 0) {
			replaysCountView.setText(String.valueOf(entry.getRelatedCount()));
			replaysLayout.setVisibility(View.VISIBLE);
			// Clearing first keeps an earlier bindEntry or refresh from leaving duplicate rows.
			replaysContainer.removeAllViews();
			addReplays(entry.getSchedule());
			// Rows are rebuilt collapsed, so an open replays section closes on refresh.
			replaysContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Appends one row per slot, showing a logo, day name and start time. The entry must be
	 * non-null, since each slot's channel is compared with it.
	 */
	private void addReplays(List<ScheduleSlot> replays) {
		for (int i = 0, size = replays.size(); i < size; ++i) {
			ScheduleSlot slot = replays.get(i);
			View row = getActivity().getLayoutInflater().inflate(R.layout.replays_list_element, null, false);
			ImageView logo = (ImageView) row.findViewById(R.id.rle_iv_logo);
			// Rows from another channel look up that channel's logo from the database, the image
			// shown below. Rows from this program's channel keep the one they came with.
			if (slot.getChannelId() != entry.getChannelId())
				slot.setChannelLogoUrl(mainActivity().getDatabase().getChannel(slot.getChannelId()).getLogoUrl());
			TextView day = (TextView) row.findViewById(R.id.rle_tv_day);
			TextView hour = (TextView) row.findViewById(R.id.rle_tv_hour);
			day.setTypeface(mainActivity().getRobotoLight());
			hour.setTypeface(mainActivity().getRobotoLight());
			mainActivity().getImageLoader().displayImage(slot.getChannelLogoUrl(), logo, iconOptions);
			day.setText(slot.getDayName());
			hour.setText(slot.getStartTime());
			replaysContainer.addView(row);
		}
	}


	/**
	 * Posts a login, password, entry id and channel id as form data, and on the main thread stores
	 * the first entry of the reply and binds it. onDestroy cancels it, and a cancelled AsyncTask
	 * does not call onPostExecute.
	 */
	class GetSingleEntryAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * getString needs the fragment to be attached while this runs off the main thread. The
		 * result is the raw response body, or null when Utils.postFormData gives none.
		 */
		protected String doInBackground(Void... args) {
			Utils.logEvent("ProgramDetailsFragment->", "GetSingleEntryAsyncTask.doInBackground");
			List params = new ArrayList();
			params.add(new BasicNameValuePair(getString(R.string.api_server_param_login), getString(R.string.api_server_login)));
			params.add(new BasicNameValuePair(getString(R.string.api_server_param_pass), getString(R.string.api_server_pass)));
			params.add(new BasicNameValuePair(getString(R.string.api_server_param_entry_id), String.valueOf(programId)));
			params.add(new BasicNameValuePair(getString(R.string.api_server_param_channel_id), String.valueOf(channelId)));
			// The request URL is the server base string followed by the entry path string.
			String url = getString(R.string.api_server_url) + getString(R.string.api_get_entrys);
			return Utils.postFormData(url, params);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Utils.logEvent("ProgramDetailsFragment->", "GetSingleEntryAsyncTask.onPostExecute result: " + result);
			if (result != null) {
				try {
					JSONObject response = new JSONObject(result);
					// The reply is a JSON object keyed by the channel id as text; for channelId 7
					// the array is read from key "7". A missing key throws JSONException, which is
					// logged, and then any entry already held is bound.
					JSONArray array = response.getJSONArray(String.valueOf(channelId));
					if (array != null) {
						// An empty array returns before bindEntry, so the view stays unbound.
						if (array.length() == 0)
							return;
						JSONObject entryJson = array.getJSONObject(0);
						Utils.logEvent("ProgramDetailsFragment->", "GetSingleEntryAsyncTask.onPostExecute jsonAObject: " +
								entryJson.toString());
						Utils.logEvent("ProgramDetailsFragment->", "GetSingleEntryAsyncTask.onPostExecute dodano entry o id: " +
								mainActivity().getDatabase().addEntry(entryJson));
						// Read back from the database rather than built from the JSON, so the
						// bound entry has the same form as one loaded in onCreateView.
						entry = mainActivity().getDatabase().getProgramDetails(programId);
					}
				} catch (JSONException e) {
					Utils.logMessage("e", "ProgramDetailsFragment->", "GetSingleEntryAsyncTask.onPostExecute error=" + e.toString());
				}
			}
			else
				Utils.logEvent("ProgramDetailsFragment->", "GetSingleEntryAsyncTask.onPostExecute result null");
			if (entry != null)
				bindEntry();
		}
	}

	/**
	 * The host must be a MainActivity. getActivity returns null once the fragment is detached, so
	 * callers need it attached.
	 */
	private MainActivity mainActivity() {
		return (MainActivity) getActivity();
	}
}
