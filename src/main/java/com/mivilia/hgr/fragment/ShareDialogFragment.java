/*
 * Shows a full-screen dialog with one button for each ShareOptionView.Option, plus a send-to-orb
 * button when a current event exists, and passes each tap to the OnSelectListener that the host
 * sets. The host then calls back into shareTo or sendToOrb with the chosen image. shareTo turns a
 * content Uri into a file path, builds the social SDK controller and routes the image to a
 * platform: a native-app share, OAuth and then a share, the Path flow, or the system chooser.
 * sendToOrb reads the whole file into memory and uploads it with the stored user and event ids,
 * showing a progress dialog until a callback ends it. onActivityResult passes SSO results to the
 * controller that shareTo created, and resumes the Path flow after PathOAuthActivity returns with
 * REQUEST_PATH_OAUTH.
 */
package com.mivilia.hgr.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.mivilia.hgr.PathOAuthActivity;
import com.mivilia.hgr.R;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.app.Constants;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.DialogUtil;
import com.mivilia.hgr.util.Utils;
import com.mivilia.hgr.widget.ShareOptionView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.facebook.controller.UMFacebookHandler;
import com.umeng.socialize.instagram.controller.UMInstagramHandler;
import com.umeng.socialize.instagram.media.InstagramShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ShareDialogFragment extends DialogFragment {
	/**
	 * Set from getActivity() in onCreate, so it is null before onCreate runs; later steps use it
	 * as the Context for the SDK calls and alerts.
	 */
	private Context mContext;
	/**
	 * Must be set through setOnSelectListener before the user taps anything, because every click
	 * handler calls it without a null check; as a plain field it is null again after the fragment
	 * is recreated.
	 */
	private OnSelectListener mListener;
	private UMSocialService mController;

	/**
	 * onSelect gets the tapped option; onSelectOrb fires only from the orb button, which is wired
	 * only when a current event exists.
	 */
	public interface OnSelectListener {
		void onSelect(ShareOptionView.Option option);

		void onSelectOrb();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setStyle must run before the dialog is built, which is why it is called in onCreate and
		// not in onCreateView.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullscreenDialog);
		mContext = getActivity();
	}

	/**
	 * Puts nothing in the arguments Bundle; the listener has to be attached afterwards with
	 * setOnSelectListener.
	 */
	public static ShareDialogFragment newInstance() {
		ShareDialogFragment f = new ShareDialogFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_share, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// if event exist show send to orb
		if (AppPrefs.get(getActivity()).getCurrentEvent() != null) {
			// Without a current event this button keeps the visibility the layout gives it and
			// gets no click handler.
			getView().findViewById(R.id.btn_send_to_orb).setVisibility(
					View.VISIBLE);
			getView().findViewById(R.id.btn_send_to_orb).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mListener.onSelectOrb();
						}
					});
		}

		// add to layout
		LinearLayout container = (LinearLayout) getView().findViewById(
				R.id.options_container);

		// One listener serves every option view; the cast to ShareOptionView holds because this
		// listener is attached only to those views in the loop below.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareOptionView option = (ShareOptionView) v;
				Log.d(App.TAG, "share option: " + option.getOption().toString());
				mListener.onSelect(option.getOption());
			}
		};
		// A single params object is shared by all option views: full width, weight 1, and a margin
		// of 5 pixels on each side, since setMargins takes pixels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		params.setMargins(5, 5, 5, 5);

		// Buttons follow the declaration order of Option, so a new enum constant gets a button
		// with no change here.
		for (ShareOptionView.Option option : ShareOptionView.Option.values()) {
			ShareOptionView optionView = new ShareOptionView(getActivity(),
					option);
			optionView.setOnClickListener(listener);
			container.addView(optionView, params);
		}

		getView().findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getDialog().dismiss();
					}
				});
	}

	/**
	 * Used by shareToPath for PathOAuthActivity and matched in onActivityResult to resume the Path
	 * share.
	 */
	public static final int REQUEST_PATH_OAUTH = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** 使用SSO授权须要增加以下代码 */
		// mController is null when no share has started on this instance, as after a recreation.
		UMSsoHandler ssoHandler = mController != null ? mController.getConfig().getSsoHandler(
				requestCode) : null;
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		// After Path sign-in succeeds, the file path comes back in the same EXTRA_FILE that
		// shareToPath put into the intent, and the dialog that a stored token would have opened
		// directly is shown.
		if (requestCode == REQUEST_PATH_OAUTH && resultCode == Activity.RESULT_OK) {
			String file = data.getStringExtra(Constants.EXTRA_FILE);
			PathShareDialogFragment fragment = PathShareDialogFragment
					.newInstance(file);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			fragment.show(fm, "share_to_path");
		}
	}

	public void setOnSelectListener(OnSelectListener listener) {
		mListener = listener;
	}

	/**
	 * Resolves the Uri with getRealPath, then uploads from that path.
	 */
	public void sendToOrb(Uri uri) {
		sendToOrb(getRealPath(uri));

	}

	public void sendToOrb(String path) {
		// Both upload callbacks and each catch branch dismiss this progress dialog.
		DialogUtil.showProgressDialog(getActivity());

		AppPrefs prefs = AppPrefs.get(getActivity());
		if (prefs.getCurrentEvent() != null) {
			String userId = prefs.getUserId();
			String eventId = prefs.getCurrentEvent().getId();
			File file = new File(path);
			try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
				// The array is sized from the file length and filled by a single read; the bytes
				// and the file name then go to WebApi.uploadPhoto.
				byte[] b = new byte[(int) f.length()];
				f.read(b);

				WebApi.uploadPhoto(b, file.getName(), userId, eventId,
						new WebApi.SuccessCallback<JsonObject>() {

							@Override
							public void onSuccess(JsonObject result) {
								DialogUtil.dismissProgressDialog();
								DialogUtil.showImageSent(getActivity());
								Utils.toast(getActivity(), "Success!");
							}
						}, new WebApi.ErrorCallback() {

							@Override
							public void onFail(String code, String message) {
								DialogUtil.dismissProgressDialog();
								Utils.toast(getActivity(), "Failed!");
							}
						});
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException and is handled
				// the same way.
				DialogUtil.dismissProgressDialog();
				Utils.toast(getActivity(), "Failed!");
				e.printStackTrace();
			} catch (IOException e) {
				DialogUtil.dismissProgressDialog();
				Utils.toast(getActivity(), "Failed!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resolves the Uri with getRealPath, then shares from that path.
	 */
	public void shareTo(Uri uri, ShareOptionView.Option option) {
		shareTo(getRealPath(uri), option);
	}

	public void shareTo(String path, ShareOptionView.Option option) {
		// mController is assigned here. Before that onActivityResult finds no SSO handler.
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");

		// This image is the share media for Facebook and Twitter; Instagram replaces it below, and
		// PATH and MORE use the raw path and not the controller.
		UMImage localImage = new UMImage(mContext, path);

		mController.setShareMedia(localImage);
		switch (option) {
		case FACEBOOK:
			// Facebook goes through doAuth, so a user without stored authorization is first sent
			// through OAuth, and the post happens only in its onComplete.
			UMFacebookHandler mFacebookHandler = new UMFacebookHandler(this);
			mFacebookHandler.addToSocialSDK();
			
			if (mFacebookHandler.isClientInstalled()) {
				doAuth(SHARE_MEDIA.FACEBOOK);
			} else {
				DialogUtil.showAlert(mContext, "Facebook App not found!");
			}
			break;

		case TWITTER:
			// Twitter is checked by package name; the post carries the image plus a fixed hashtag
			// as its text and skips the auth step.
			mController.getConfig().supportAppPlatform(mContext,
					SHARE_MEDIA.TWITTER, "com.umeng.share", true);
			if (Utils.isAppInstalled(mContext, "com.twitter.android")) {
				mController.setShareContent("#HeinekenGreenRoom");
				doShare(SHARE_MEDIA.TWITTER);
			} else {
				DialogUtil.showAlert(mContext, "Twitter App not  found!");
			}
			break;

		case INSTAGRAM:
			// Instagram needs its own content object, which wraps a second UMImage of the same
			// path and replaces the media set above.
			UMInstagramHandler mInstagramHandler = new UMInstagramHandler(
					mContext);
			mInstagramHandler.addToSocialSDK();
			// 设置instagram的局部分享内容
			UMImage localImage1 = new UMImage(mContext, path);

			InstagramShareContent instagramShareContent = new InstagramShareContent(
					localImage1);

			mController.setShareMedia(instagramShareContent);
			if (mInstagramHandler.isClientInstalled()) {
				doShare(SHARE_MEDIA.INSTAGRAM);
			} else {
				DialogUtil.showAlert(mContext, "Instagram App not found!");
			}
			break;

		case PATH:
			shareToPath(path);
			break;

		case MORE:
			// MORE hands the file to any app that accepts ACTION_SEND, through a file Uri built
			// from the path and the chooser titled "Share via".
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpg");
			shareIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(path)));
			startActivity(Intent.createChooser(shareIntent, "Share via"));
			break;

		default:
			break;
		}
	}

	/**
	 * When the resolver gives no cursor, the Uri's own path is returned. Otherwise the DATA column
	 * of the first row is read and the cursor is closed.
	 */
	private String getRealPath(Uri uri) {
		Cursor cursor = getActivity().getContentResolver().query(
				uri, null, null, null, null);
		if (cursor == null) {
			return uri.getPath();
		} else {
			cursor.moveToFirst();
			int idx = cursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			String path = cursor.getString(idx);
			cursor.close();
			return path;
		}
	}

	/**
	 * Checks for stored OAuth credentials; if there are none, the share runs only when OAuth
	 * completes, and on error or cancel nothing is posted and no message is shown.
	 */
	private void doAuth(SHARE_MEDIA platform) {
		// 判断是否已经完成授权
		if (!OauthHelper.isAuthenticated(mContext, platform)) {
			// 未授权
			mController.doOauthVerify(mContext, platform, new SocializeListeners.UMAuthListener() {
				@Override
				public void onStart(SHARE_MEDIA platform) {

				}

				@Override
				public void onError(SocializeException e,
						SHARE_MEDIA platform) {

				}

				@Override
				public void onComplete(Bundle value, SHARE_MEDIA platform) {
					doShare(platform);
				}

				@Override
				public void onCancel(SHARE_MEDIA platform) {

				}
			});
		} else {
			doShare(platform);
		}
	}

	/**
	 * Posts at once, without an editor, whatever media and content are set on mController; the
	 * listener ignores the result, so this class shows no outcome.
	 */
	private void doShare(final SHARE_MEDIA platform) {
		mController.directShare(mContext, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,
					SocializeEntity entity) {
			}
		});
	}

	/**
	 * With a stored Path token the compose dialog opens at once. Without one, PathOAuthActivity is
	 * started from this fragment so that its result reaches this fragment's onActivityResult,
	 * carrying the file path.
	 */
	public void shareToPath(String file) {
		String pathToken = AppPrefs.get(getActivity()).getPathToken();
		if (pathToken != null) {
			PathShareDialogFragment fragment = PathShareDialogFragment
					.newInstance(file);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			fragment.show(fm, "share_to_path");
		} else {
			Intent intent = new Intent(getActivity(), PathOAuthActivity.class);
			intent.putExtra(Constants.EXTRA_FILE, file);
			startActivityForResult(intent, REQUEST_PATH_OAUTH);
		}

	}
}
