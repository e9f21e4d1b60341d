/*
 * Shows the entries of one campaign that is passed in the fragment arguments under "campaign".
 * When the view is created and the network is available, CampaignDetailsTask posts the login, the
 * password and the campaign id as a form. It parses the reply's "entries" array into the shared
 * entries list and then sets a CampaignAdapter on the list view, with the loading overlay shown
 * before the request and hidden after it. CampaignAdapter binds each entry into a recycled row
 * through CampaignItemHolder and sends button and logo taps to MainActivity. showLoading and
 * hideLoading rely on views found in onCreateView, so the task is only started from there.
 */
package pl.zenteno.android.programtv;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.zenteno.android.programtv.model.Campaign;

/**
 * Fragment for campaign details
 */
public class CampaignFragment extends Fragment {

	private ListView listView;

	private Campaign campaign;
	private List<EntryCampaign> entries;

    private RelativeLayout loadingLayout;
    private LoadingView loadingView;

	/**
	 * Built once in onCreate and shared by every row, for both the channel logo and the programme
	 * image; onDestroy drops it.
	 */
	private DisplayImageOptions imageOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Utils.logEvent("CampaignFragment->", "onCreate");

		// While an image loads, or when its URL is empty, the no_icon drawable is shown, and
		// loaded bitmaps are cached in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.no_icon)
				.showImageForEmptyUri(R.drawable.no_icon)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).build();

		Bundle args = getArguments();
		if (args != null) {
			campaign = (Campaign) args.get("campaign");
		}
		// Without arguments, or without a "campaign" entry, an empty Campaign stands in, so
		// getTitle and getId below never run on null.
		if (campaign == null) {
			campaign = new Campaign();
		}
		getActivity().setTitle(campaign.getTitle());

		// Created once per fragment, not per view. Each finished details task refills this list,
		// so a recreated view does not show the entries twice.
		entries = new ArrayList<EntryCampaign>();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Utils.logEvent("CampaignFragment->", "onCreateView");

        Utils.sendPartialPageview(getContext());

		View view = inflater.inflate(R.layout.campaign_fragment_layout, container, false);

        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
		listView = (ListView) view.findViewById(R.id.cf_lv);

        // With no network no request is made, so the list stays empty and the loading overlay is
        // never shown.
        if (Utils.isNetworkAvailable(getActivity())) {
            new CampaignDetailsTask().execute();
        }

		return view;

	}

	class CampaignDetailsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            showLoading();
		}

		@Override
		protected String doInBackground(Void... params) {
			Utils.logEvent("CampaignFragment->", "GetCampaignDetailsAsyncTask.doInBackground");

			// The form carries three pairs whose names and values all come from string resources,
			// except the campaign id, which is sent as its decimal text.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair(
					getString(R.string.api_server_param_login),
					getString(R.string.api_server_login)));
			nameValuePairs.add(new BasicNameValuePair(
					getString(R.string.api_server_param_pass),
					getString(R.string.api_server_pass)));

			nameValuePairs.add(new BasicNameValuePair(
					getString(R.string.api_server_param_campaignid),
					String.valueOf(campaign.getId())));

			// The body returned here reaches onPostExecute unchanged; a null result is handled
			// there as a failed request.
			return Utils.postFormData(getString(R.string.api_server_url) + getString(R.string.api_get_campaign_details), nameValuePairs);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null)
			{
				try {
					JSONObject jsonRoot = new JSONObject(result);
					if (jsonRoot != null)
					{
						JSONArray jsonArray = jsonRoot.getJSONArray("entries");
						Utils.logEvent("CampaignFragment->","GetCampaignDetailsAsyncTask.onPostExecute jsonArray: " + jsonArray.toString());
						int length = jsonArray.length();
						// An empty "entries" array hides the overlay and returns early, so entries
						// from an earlier run and any adapter already set are left as they are.
						if (length == 0) {
                            hideLoading();
                            return ;
						}
						// Cleared only once a non-empty array has arrived, so a failed or empty
						// reply does not wipe rows already shown.
						entries.clear();
						for (int i = 0; i < length; i++) {
							EntryCampaign entryCampaign = new EntryCampaign(jsonArray.getJSONObject(i));
							Utils.logEvent("CampaignFragment->","GetCampaignDetailsAsyncTask.onPostExecute entryCampaign: " + entryCampaign.toString());
							entries.add(entryCampaign);
						}
					}
				} catch (JSONException e) {
					Utils.logMessage("e", "CampaignFragment->","GetCampaignDetailsAsyncTask.onPostExecute error=" + e.toString());
				}
			} else  {
				Utils.logEvent("CampaignFragment->","GetCampaignDetailsAsyncTask.onPostExecute result null");
			}
			// An adapter is set only when there is something to show; it reads the entries list
			// directly, so a new one is made after each refill.
			if (!entries.isEmpty()) {
				listView.setAdapter(new CampaignAdapter());
			}
            hideLoading();
		}
	}

	class CampaignAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getEntry(position);
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		public EntryCampaign getEntry(int location) {
			return entries.get(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final EntryCampaign entry = entries.get(position);
			CampaignItemHolder holder;

			// Rows are recycled: a new row is inflated and its views are looked up once, then kept
			// in a holder on the view's tag for later reuse.
			if (convertView == null) {

				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.campaign_fragment_list_item, parent, false);

				holder = new CampaignItemHolder(
						(ImageView) convertView.findViewById(R.id.cfli_iv_program_screen),
						(ImageView) convertView.findViewById(R.id.cfli_iv_channel_logo),
						(TextView) convertView.findViewById(R.id.cfli_tv_channel),
						(TextView) convertView.findViewById(R.id.cfli_tv_program_time),
						(TextView) convertView.findViewById(R.id.cfli_tv_program_title),
						(TextView) convertView.findViewById(R.id.cfli_tv_program_details),
						(TextView) convertView.findViewById(R.id.cfli_tv_program_description),
						(Button) convertView.findViewById(R.id.cfli_b_more_or_date));



				convertView.setTag(holder);

			} else {

				holder = (CampaignItemHolder) convertView.getTag();
			}

			holder.channelName.setText(entry.getChannelName());

			holder.programTime.setText(entry.getEmissionDate());
			holder.programTitle.setText(entry.getTitle());
			holder.programDetails.setText(
					entry.getGenre()+ " | " + entry.getProduction());
			holder.programDescription.setText(entry.getDescription());


			((MainActivity) getActivity()).getImageLoader().displayImage(entry.getChannelLogoUrl(),
                    holder.channelLogo, imageOptions);
            ((MainActivity) getActivity()).getImageLoader().displayImage(entry.getImgUrl(),
                    holder.programScreen, imageOptions);


			// An entry id of -1 means the row has no programme to open, so the button shows the
			// entry's own text and is disabled; other rows get a fixed label and stay enabled.
			if (entry.getEntryId() == -1) {
				holder.moreButton.setText(entry.getButtonText());
				holder.moreButton.setEnabled(false);
			}
			else {
				holder.moreButton.setText("ZOBACZ WIĘCEJ");
				holder.moreButton.setEnabled(true);
			}

			// The listener is replaced on every bind because a recycled row would otherwise still
			// open the entry it showed before.
			holder.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((MainActivity) getActivity()).switchToProgramDetailsFromCampaign(entry.getEntryId(), entry.getChannelId());
				}
			});

			holder.channelLogo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.logEvent("CampaignFragment->", "ivLogo Click: " + entry.getChannelId());
					// A channel id of -1 leaves the logo tap with no effect besides the log line.
					if (entry.getChannelId() != -1) {
						((MainActivity) getActivity()).showStationDetails(entry.getChannelId());
					}
				}
			});

			return convertView;
		}
	}

	/**
	 * Holds the views of one row so that getView does not call findViewById again for a recycled
	 * row.
	 */
	class CampaignItemHolder {

		private ImageView programScreen;
		private ImageView channelLogo;

		private TextView channelName;
		private TextView programTime;
		private TextView programTitle;
		private TextView programDetails;
		private TextView programDescription;

		private Button moreButton;

		public CampaignItemHolder(ImageView programScreen, ImageView channelLogo, TextView channelName, TextView programTime,
								  TextView programTitle, TextView programDetails, TextView programDescription, Button moreButton) {

			this.programScreen = programScreen;
			this.channelLogo = channelLogo;
			this.channelName = channelName;
			this.programTime = programTime;
			this.programTitle = programTitle;
			this.programDetails = programDetails;
			this.programDescription = programDescription;
			this.moreButton = moreButton;

		}
	}


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onDestroy() {
        imageOptions = null;
        super.onDestroy();
    }

    public void showLoading() {
        // The visibility check keeps the animation from being restarted when the overlay is
        // already showing.
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setVisibility(View.VISIBLE);
            if (loadingView != null) {
                loadingView.start();
            }
        }
    }

    public void hideLoading() {
        // Unlike showLoading, this always hides the overlay and stops the animation, whatever the
        // current state.
        loadingLayout.setVisibility(View.GONE);
        if (loadingView != null) {
            loadingView.stop();
        }
    }
}
