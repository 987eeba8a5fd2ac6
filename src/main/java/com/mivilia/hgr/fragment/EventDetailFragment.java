/*
 * Shows one aspect of an event, chosen by a Type argument: its location, its DJs, its tickets or
 * its photos. The event arrives as JSON and the type arrives as an enum name. For every type
 * except DJs, onCreate asks WebApi for pictures of the matching category, and the result later
 * fills the image pager. The DJ type pages through DJ photos instead and swaps in the name and bio
 * for each page. The action button toggles attendance in AppPrefs. Attending also schedules
 * reminders one day and one hour before the start.
 */
package com.mivilia.hgr.fragment;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivilia.hgr.R;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.app.Constants;
import com.mivilia.hgr.background.EventAlarmReceiver;
import com.mivilia.hgr.domain.DJ;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.domain.EventPicture;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.server.WebServer;
import com.mivilia.hgr.util.AlarmUtils;
import com.mivilia.hgr.widget.Dots;
import com.mivilia.hgr.widget.LoadingImageView;

import java.util.ArrayList;

public class EventDetailFragment extends Fragment {
	
	/**
	 * Selects which details and which picture category this fragment shows.
	 */
	public enum Type {
		LOCATION,
		DJS,
		TICKETS,
		PHOTOS
	}
	
	public static final String ARG_EVENT = "event";
	public static final String ARG_TYPE = "type";
	
	private AppPrefs mPrefs;
	private Event mEvent;
	private Type mType;
	private DJ[] mDjs;
	private EventPicture[] mEventPictures;
	
	private ViewPager mViewPager;
	private PagerAdapter mAdapter;
	private Dots mDots;
	private Button mBtnAction;
	
	private TextView tvCity;
	private TextView tvLocation;
	private TextView tvTime;
	private TextView tvDetail;
	
	public static EventDetailFragment newInstance(Event event, Type type) {
		EventDetailFragment fragment = new EventDetailFragment();
		Bundle args = new Bundle();
		args.putString(ARG_EVENT, new Gson().toJson(event));
		args.putString(ARG_TYPE, type.name());
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPrefs = AppPrefs.get(getActivity());
		
		if(getArguments() != null) {
			String eventJson = getArguments().getString(ARG_EVENT);
			if(eventJson != null)
				mEvent = new Gson().fromJson(eventJson, Event.class);
			// Enum.valueOf throws if the stored string is missing or isn't an exact constant name;
			// newInstance always writes type.name().
			mType = Type.valueOf(getArguments().getString(ARG_TYPE));
			if(!mType.equals(Type.DJS)) {
				// Maps the type to the server picture category: LOCATION gives "location", TICKETS
				// gives "ticket" and PHOTOS gives "postparty".
				String type = null;
				if(mType.equals(Type.LOCATION)) {
					type = "location";
				}else if(mType.equals(Type.TICKETS)) {
					type = "ticket";
				}else if(mType.equals(Type.PHOTOS)) {
					type = "postparty";
				}
				// The callback calls setupEventPictures, which uses the pager and dots found in
				// onCreateView, so the result is expected after the view has been created.
				WebApi.getEventPictures(mEvent.getId(), type, new WebApi.SuccessCallback<EventPicture[]>() {
					
					@Override
					public void onSuccess(EventPicture[] result) {
						mEventPictures = result;
						setupEventPictures();
					}
					
				}, new WebApi.ErrorCallback() {
					
					// Failures are ignored, so the pager keeps no adapter and shows no images.
					@Override
					public void onFail(String errorId, String errorMessage) {
					}
				});
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_event_detail, container, false);
		
		mViewPager = (ViewPager)view.findViewById(R.id.images);
		mDots = (Dots)view.findViewById(R.id.dots);
		mBtnAction = (Button)view.findViewById(R.id.btn_action);

		if(mEvent != null) {
			mBtnAction.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles attendance. Only adding the event schedules reminders, and the
					// button is then restyled from the updated preferences.
					if(!willAttendEvent()) {
						mPrefs.addEvent(mEvent);
						setAlarm(mEvent);
					} else {
						mPrefs.removeEvent(mEvent);
					}
					
					updateActionButton((Button)v);
				}
			});
			
			tvCity = (TextView)view.findViewById(R.id.city);
			tvLocation = (TextView) view.findViewById(R.id.location);
			tvTime = (TextView) view.findViewById(R.id.time);
			TextView tvTitle = (TextView)view.findViewById(R.id.tv_title);
			tvDetail = (TextView)view.findViewById(R.id.tv_detail);
			
			// The DJ view reuses the city field for the current DJ's name and the detail field for
			// the bio, and hides location and time.
			if(mType.equals(Type.DJS)) {
				tvLocation.setVisibility(View.GONE);
				tvTime.setVisibility(View.GONE);
				tvTitle.setText(R.string.dj_details);
				
				mDjs = mEvent.getDJs();
				setupDJsView();
			}else {
				tvCity.setText(mEvent.getClub().getCity());
				tvLocation.setText(mEvent.getClub().getName());
				tvTime.setText(mEvent.getBrief());
				
				if(mType.equals(Type.TICKETS)) {
					tvTitle.setText(R.string.ticketing_details);
					
					// A null agency becomes "", so the phone span still starts at offset 2 and
					// skips the two newlines.
					String agency = mEvent.getTicketAgency() != null ? mEvent.getTicketAgency() : "";
					final String phone = mEvent.getTicketAgencyPhone();
					final String website = mEvent.getTicketAgencyWeb();
					
					// Builds "agency\n\nphone\n\nwebsite", leaving out the absent parts. For
					// example, agency "ABC" (3 chars) and phone "12345" (5 chars) give a phone
					// span from 5 to 10, and a website "w.com" then spans 12 to 17.
					String info = agency + "\n\n";
					if(phone != null)
						info += phone + "\n\n";
					if(website != null)
						info += website;
					
					SpannableString ss = new SpannableString(info);
					if(phone != null) {
						ClickableSpan clickableSpan = new ClickableSpan() {
						    @Override
						    public void onClick(View textView) {
						    	Intent intent = new Intent(Intent.ACTION_DIAL);
								intent.setData(Uri.parse("tel:" + phone));
								startActivity(intent);
						    }
						};
						ss.setSpan(clickableSpan, agency.length() + 2, agency.length() + phone.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);						
					}
					
					if(website != null) {
						ClickableSpan clickableSpan = new ClickableSpan() {
						    @Override
						    public void onClick(View textView) {
						    	Intent intent = new Intent(Intent.ACTION_VIEW);
								if(website.startsWith("http"))
									intent.setData(Uri.parse(website));
								else
									intent.setData(Uri.parse("http://" + website));
								startActivity(intent);
						    }
						};
						// Without a phone number, the website follows the agency and its two
						// newlines directly, so its offset drops by the phone length plus 2.
						if(phone != null)
							ss.setSpan(clickableSpan, agency.length() + 2 + phone.length() + 2, 
									agency.length() + 2 + phone.length() + 2 + website.length(), 
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						else
							ss.setSpan(clickableSpan, agency.length() + 2, 
									agency.length() + 2 + website.length(), 
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					
					tvDetail.setText(ss);
					// ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
					tvDetail.setMovementMethod(LinkMovementMethod.getInstance());
				}else {
					// The location and photos views show the event synopsis as their detail text.
					tvDetail.setText(mEvent.getSynopsis());
				}
			}
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(mEvent != null) {
			// Sets the button's initial look once the view exists. Later changes come from the
			// click handler.
			updateActionButton(mBtnAction);
		}
	}

	/**
	 * Fills the pager with one photo per DJ. The dots are hidden when there are zero or one pages.
	 * Each page change moves the dots and shows that DJ's name and bio.
	 */
	private void setupDJsView() {
		String[] urls = getPictureUrls(mDjs);
		mDots.setNumberOfDots(urls.length);
		if(urls.length <= 1)
			mDots.setVisibility(View.GONE);
		mAdapter = new ImagesAdapter(urls);
		mViewPager.setAdapter(mAdapter);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				mDots.move(position);
				
				tvCity.setText(mDjs[position].getName());
				tvDetail.setText(mDjs[position].getBio());
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// The first page is shown without a page-change callback, so the first DJ's text is set
		// here directly.
		tvCity.setText(mDjs[0].getName());
		tvDetail.setText(mDjs[0].getBio());
	}
	
	/**
	 * Same pager setup as for DJs, with photos from the server. Page changes only move the dots.
	 */
	private void setupEventPictures() {
		String[] urls = getPictureUrls(mEventPictures);
		mDots.setNumberOfDots(urls.length);
		if(urls.length <= 1)
			mDots.setVisibility(View.GONE);
		mAdapter = new ImagesAdapter(urls);
		mViewPager.setAdapter(mAdapter);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				mDots.move(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	/**
	 * Scans the saved events and matches on id with equals, not on object identity.
	 */
	private boolean willAttendEvent() {
		ArrayList<Event> events = mPrefs.getMyEvents();
		for(Event e : events) {
			if(e.getId().equals(mEvent.getId()))
				return true;
		}
		return false;
	}
	
	private void updateActionButton(Button btn) {
		// A finished event hides the button whatever its attendance state.
		if(mEvent.getStatus().equals(Event.Status.FINISHED)) {
			mBtnAction.setVisibility(View.GONE);
		}else if(!willAttendEvent()) {
			btn.setText(R.string.i_will_attend);
			btn.setTextColor(getResources().getColor(R.color.text_white));
			btn.setBackgroundResource(R.drawable.btn_bg_green);
		}else {
			btn.setText(R.string.i_am_going);
			btn.setTextColor(getResources().getColor(R.color.text_green));
			btn.setBackgroundResource(R.drawable.btn_bg_black);
		}
	}
	
	private void setAlarm(Event event) {
		Intent intent = new Intent(getActivity(), EventAlarmReceiver.class);
		intent.setAction(Constants.ACTION_EVENT_ALARM_1DAY);
		intent.putExtra(Constants.EXTRA_EVENT_ID, event.getId());
		intent.putExtra(Constants.EXTRA_EVENT_NAME, event.getName());
		// Extras don't tell alarms apart, so the event id as data keeps each event's reminders.
		intent.setData(Uri.parse("event:" + event.getId()));
		
		// One day before the start. Each reminder is scheduled only
		// while its time is still in the future.
		long oneday = event.getStartTime().getTime() - 24 * Constants.HOUR;
		if(oneday > System.currentTimeMillis())
			AlarmUtils.setAlarm(getActivity(), AlarmManager.RTC, oneday, intent);
		
		// One hour before the start. For example, a 20:00 start gives 19:00, and this is scheduled
		// even if the one-day time has already passed.
		long onehour = event.getStartTime().getTime() - Constants.HOUR;
		if(onehour > System.currentTimeMillis()) {
			// The copy keeps the same extras and data and changes only the action, so the two
			// reminders are separate intents that don't replace each other.
			Intent hourIntent = new Intent(intent);
			hourIntent.setAction(Constants.ACTION_EVENT_ALARM_1HOUR);
			AlarmUtils.setAlarm(getActivity(), AlarmManager.RTC, onehour, hourIntent);			
		}
	}
	
	/**
	 * DJ photo paths come from getPic. Event pictures below use their original-size path.
	 */
	private String[] getPictureUrls(DJ[] djs) {
		String[] urls = new String[djs.length];
		for(int i=0;i<djs.length;i++) {
			urls[i] = djs[i].getPic();
		}
		return urls;
	}
	
	private String[] getPictureUrls(EventPicture[] eps) {
		String[] urls = new String[eps.length];
		for(int i=0;i<eps.length;i++) {
			urls[i] = eps[i].getPicture().getOriginal();
		}
		return urls;
	}
	
	/**
	 * Each page is a LoadingImageView built from the URL after WebServer.completeUrl.
	 * instantiateItem returns that view as the page key, which is why isViewFromObject compares
	 * them by identity.
	 */
	private class ImagesAdapter extends PagerAdapter {
		
		private String[] mUrls;
		
		public ImagesAdapter(String[] urls) {
			mUrls = urls;
		}

		@Override
		public int getCount() {
			return mUrls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String url = WebServer.completeUrl(mUrls[position]);
			LoadingImageView image = new LoadingImageView(getActivity(), url);
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView((LoadingImageView) obj);
		}

	}
}
