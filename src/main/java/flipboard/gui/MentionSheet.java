/*
 * Shows a bottom sheet for flipping a feed item into a magazine, with a caption box that supports
 * mentions and a magazine picker. A magazine can be chosen in the picker or through a
 * MagazineIdEvent for one of the user's magazines. Either way, onMagazineChosen runs. If the item
 * is an image with a local source, it first asks for storage permission, reserves an upload URL
 * and uploads the file, then runs again with the remote URL. Otherwise it creates the magazine
 * first when the magazine is a dummy entry, or flips straight away. flipToMagazine builds a usage
 * event, and submitFlip sends the compose request; the event is submitted only after the server
 * reports success.
 */
package flipboard.gui;

import android.Manifest;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.json.JsonMapper;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.service.AdFlipTracker;
import flipboard.service.FlipboardManager;
import flipboard.service.MagazineIdEvent;
import flipboard.service.RequestHandler;
import flipboard.service.Section;
import flipboard.service.SectionSync;
import flipboard.service.ServiceEvent;
import flipboard.service.UserService;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.MagazineUtil;

import app.R;
import app.ui.FileUpload;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import io.reactivex.schedulers.Schedulers;
import app.rx.EmptySubscriber;
import rxutil.Lifecycle;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import usage.UsageFactory;
import util.DisplayUtil;
import util.MapUtil;
import kotlin.Unit;
import io.reactivex.functions.Function;

public class MentionSheet {
	/**
	 * Package-private because UploadUrlMapper reads it through PermissionGate to resolve the local
	 * file path.
	 */
	final FlipboardActivity activity;
	private final Section section;
	private final FeedItem item;
	private final String navFrom;
	private boolean promoted;
	/**
	 * True only while the source is an image that has not been uploaded yet. It is cleared once
	 * the upload returns a remote URL.
	 */
	private boolean localImage;
	private final View view;
	private DoneCallback doneCallback;
	private DismissListener dismissListener;
	private FLMentionEditText mentionEdit;
	/**
	 * Starts as the item's source URL. After an upload it is replaced by the returned remote URL,
	 * and that URL is what gets sent with the flip.
	 */
	private String sourceUrl;
	private final UsageEvent.Filter filter;

	/**
	 * Callback issued after a flip is submitted.
	 */
	public interface DoneCallback {
		void onDone();
	}

	/**
	 * Callback issued when user interacts with the sheet.
	 */
	public interface DismissListener {
		void onDismiss();
	}
	
	public MentionSheet(final FlipboardActivity activity, final Section section, final FeedItem item, String initialText, final String navFrom, final DoneCallback doneCallback, final boolean promoted) {
		this(activity, section, item, initialText, navFrom, doneCallback, promoted, null);
	}

	public MentionSheet(final FlipboardActivity activity, final Section section, final FeedItem item, String initialText, final String navFrom, final DoneCallback doneCallback, final boolean promoted, UsageEvent.Filter filter) {
		// The sheet is inflated against the activity's bottom sheet for layout parameters but is
		// not attached to it; the caller must add getView() itself.
		view = LayoutInflater.from(activity).inflate(R.layout.mention_sheet, activity.bottomSheet, false);
		LinearLayout root = view.findViewById(R.id.mention_sheet_root);
		mentionEdit = view.findViewById(R.id.mention_edit);

		this.activity = activity;
		this.section = section;
		this.item = item;
		this.navFrom = navFrom;
		this.promoted = promoted;
		this.filter = filter;
		this.mentionEdit.setupMentions(activity, "flipboard", null);

		this.mentionEdit.setText(initialText);

		this.doneCallback = doneCallback;

		sourceUrl = item.getSourceURL();
		// For example, an image whose source is a content or file URI, which is not http or https,
		// counts as local and must be uploaded before it can be flipped.
		localImage = item.isImage() && !URLUtil.isNetworkUrl(sourceUrl);

		// The section is optional; without it the picker and the compose request get a null
		// section id.
		String sectionId = section != null ? section.getSectionId() : null;
		MagazinePickerView magazinePicker = new MagazinePickerView(this.activity, sectionId, new Function1<Magazine, Unit>() {
			@Override
			public Unit invoke(Magazine magazine) {
				onMagazineChosen(magazine);
				return null;
			}
		});

		root.addView(magazinePicker.getContentView());
		this.mentionEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MentionSheet.this.dismissListener != null) {
					MentionSheet.this.dismissListener.onDismiss();
				}
			}
		});
		this.mentionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus notifies the listener; losing focus does nothing.
				if (MentionSheet.this.dismissListener != null && hasFocus) {
					MentionSheet.this.dismissListener.onDismiss();
				}
			}
		});

		// The subscription lives only as long as the sheet's view. An event is acted on only if
		// its id matches the remoteid of one of the user's magazines; the first match is chosen,
		// and with no match the event is ignored.
		UserService.Companion.events()
				.compose(Lifecycle.bindTo(this.view))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new EmptySubscriber<ServiceEvent>() {
					@Override
					public void onNext(ServiceEvent serviceEvent) {
						super.onNext(serviceEvent);
						if (serviceEvent instanceof MagazineIdEvent) {
							String magazineId = ((MagazineIdEvent) serviceEvent).getMagazineId();
							for (Magazine magazine : FlipboardManager.getInstance().getUser().getMagazines()) {
								if (magazine.remoteid.equals(magazineId)) {
									onMagazineChosen(magazine);
									return;
								}
							}
						}
					}
				});
	}

	/**
	 * Upload the media in a flip to get a remote URL for it.
	 */
	private Observable<FlapObjectResult<String>> reserveUpload(final String sourceUrl) {
		// Any failure here, whether the permission is denied, the reservation fails or the upload
		// fails, reaches the subscriber as an error rather than as a result.
		return activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
				.flatMap(new PermissionGate(this, sourceUrl))
				.flatMap(new Function<FileUpload, Observable<FlapObjectResult<String>>>() {
					@Override
					public Observable<FlapObjectResult<String>> apply(FileUpload fileUpload) {
						return FlipboardManager.getInstance().getFlap().uploadFile(fileUpload);
					}
				});
	}

	// click on magazine in the picker
	void onMagazineChosen(final Magazine magazine) {
		// A local image cannot be flipped by its path, so it is uploaded first and this method
		// then calls itself again.
		if (localImage) {
			reserveUpload(sourceUrl)
					.observeOn(AndroidSchedulers.mainThread())
					.compose(Lifecycle.bindTo(view))
					.compose(activity.getLifecycleBinder().bind())
					.subscribe(new EmptySubscriber<FlapObjectResult<String>>() {
						@Override public void onError(Throwable e) {
							// Every failure in the upload chain shows the same no-wifi message.
							ToastHelper.showErrorToast(activity, activity.getResources().getString(R.string.error_no_wifi));
						}

						@Override
						public void onNext(FlapObjectResult<String> uploadResult) {
							sourceUrl = uploadResult.result;
							localImage = false;
							// Because localImage is now false, this second call takes the flip
							// branch with the new sourceUrl.
							onMagazineChosen(magazine);
						}
					});
		} else {
			if (magazine.isDummyMagazine) {
				createMagazine(magazine);
			} else {
				flipToMagazine(magazine, promoted);
			}
			// Posted right after the create or flip request is started, not after the server has
			// answered. For a dummy magazine the flip itself comes later, from createMagazine's
			// callback.
			FlipboardManager.getInstance().postOnMainThread(new Runnable() {
				@Override
				public void run() {
					doneCallback.onDone();
				}
			});
		}
	}

	/**
	 * Reads the caption and mentions from the edit box, records details about the magazine and the
	 * item in a flip usage event, then starts the compose request and shows a success toast at
	 * once.
	 */
	void flipToMagazine(final Magazine magazine, boolean promoted) {
		List<MentionLink> mentions = mentionEdit.getMentions();
		String cleanText = mentionEdit.getStrippedText();

		//track events
		UsageEvent event = UsageFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip,
				section, item, null, -1);
		String magazineId = MagazineUtil.getMagazineId(magazine.remoteid);
		event.set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag);
		event.set(UsageEvent.CommonEventData.magazine_name, magazine.title);
		event.set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory != null ? magazine.magazineCategory : "");
		event.set(UsageEvent.CommonEventData.magazine_id, magazineId);
		event.set(UsageEvent.CommonEventData.refer_url, item.getReferUrl());
		// An empty stripped caption, for example text that contained only mentions, is reported as
		// without_caption.
		event.set(UsageEvent.CommonEventData.method, cleanText.length() == 0 ? UsageEvent.EventDataMethod.without_caption : UsageEvent.EventDataMethod.with_caption);
		if (promoted) {
			event.set(UsageEvent.CommonEventData.promoted, true);
		}
		if (item.isSection() && item.getSection() != null) {
			event.set(UsageEvent.CommonEventData.target_id, item.getSection().remoteid);
		}
		// Records how many magazines the user has when the flip is made; tap_count records the
		// number of mentions.
		event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.getInstance().getUser().getMagazines().size());
		event.set(UsageEvent.CommonEventData.tap_count, mentions.size());
		event.set(UsageEvent.CommonEventData.nav_from, navFrom);

		if (filter != null) {
			event.set(UsageEvent.CommonEventData.filter,  filter);
		}

		// Ad flips are tracked here when the request starts, separately from the tracking in
		// submitFlip's onNext.
		AdMetricValues adMetricValues = item.getAdMetricValues();
		if (adMetricValues != null) {
			AdFlipTracker.trackFlip(adMetricValues.getFlip(), item.getFlintAd(), true, false);
		}

		// Add default magazine type
		if (magazine.magazineIsDefault) {
			// A default magazine titled "Photos", for example, is reported as "default_Photos".
			String defaultMagazineType = DisplayUtil.concat("default_", magazine.title);
			event.set(UsageEvent.CommonEventData.magazine_type, defaultMagazineType);
		}

		// submit it.
		String sectionId = section == null ? null : section.getSectionId();
		submitFlip(cleanText, magazine, sourceUrl, sectionId, mentions, event, item);
		// The toast is shown before the compose request finishes, because submitFlip only
		// subscribes on the io scheduler and returns.
		ToastHelper.showSuccessToast(activity, String.format(activity.getString(R.string.flip_dialog_flip_to), magazine.title));
	}

	public View getView() {
		return view;
	}

	/**
	 * Creates a real magazine on the server from a dummy picker entry, then flips to the created
	 * magazine.
	 */
	private void createMagazine(final Magazine magazine) {
		final FlipboardManager manager = FlipboardManager.getInstance();
		final RequestHandler.MagazineCallback<Map<String, Object>> callback = new RequestHandler.MagazineCallback<Map<String, Object>>() {
			@Override
			public void onSuccess(Map<String, Object> result) {
				// If the response has no magazine map, or the map cannot be read as a Magazine,
				// nothing happens: no flip and no toast.
				Map<String, Object> jsonMagazine = MapUtil.getMap(result, "magazine");
				if (jsonMagazine != null) {
					// The map is turned into JSON and read back so that JsonMapper can build a
					// typed Magazine from it.
					final Magazine realMagazine = JsonMapper.fromJson(JsonMapper.toJson(jsonMagazine), Magazine.class);
					if (realMagazine != null) {
						MagazineUtil.onMagazineCreated(realMagazine, navFrom);
						manager.getUser().addMagazine(realMagazine);
						FlipboardManager.getInstance().postOnMainThread(new Runnable() {
							@Override
							public void run() {
								// The promoted field is read at the time this runs, not the
								// promoted value the original call received.
								flipToMagazine(realMagazine, MentionSheet.this.promoted);
							}
						});
					}
				}
			}

			@Override
			public void onFailure(String responseString) {
				manager.postOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Offline devices get the no-wifi message; otherwise the failure is
						// reported as a server error.
						String message = !FlipboardManager.getInstance().getNetworkManager().isOffline() ? activity.getString(R.string.error_no_server) : activity.getString(R.string.error_no_wifi);
						activity.getToastHelper().showError(message);
					}
				});
			}
		};

		Map link = magazine.link;
		String linkString = null;
		if (link != null) {
			// The link map is sent as JSON; no link sends null.
			linkString = JsonMapper.toJson(link);
		}
		// Sends the dummy entry's title, visibility and link JSON; the other arguments are null.
		manager.getRequestHandler().createMagazine(manager.getUser(), magazine.title, null, magazine.magazineVisibility, null,
				linkString, callback);
	}

	/**
	 * Static, so it uses no sheet state; its error toast is built on the application context.
	 */
	private static void submitFlip(String text, final Magazine magazine, String sourceUrl, String sectionIdentifier, List<MentionLink> mentions, final UsageEvent event,
	                               final FeedItem item) {
		// The flip targets only the chosen magazine's magazineTarget.
		FlipboardManager.getInstance().getFlap().getApi().compose(text, magazine.service, sourceUrl, sectionIdentifier, Collections.singletonList(magazine.magazineTarget), mentions)
				.subscribeOn(Schedulers.io())
				.map(new Function<FlapObjectResult<String>, FlapObjectResult<String>>() {
					@Override
					public FlapObjectResult<String> apply(FlapObjectResult<String> flapObjectResult) {
						if (!flapObjectResult.success) {
							// Pass the failure down the chain as an error.
							throw new RuntimeException("Flap returned false");
						}
						// The magazine's section is synced only if the user has one with the
						// magazine's remoteid.
						Section section = FlipboardManager.getInstance().getUser().findSection(magazine.remoteid);
						if (section != null) {
							SectionSync.sync(section, false, false);
						}
						FlipboardManager.getInstance().getUser().setMagazinesChanged(true);
						// Submitting the usage event inside map means it is sent only for a
						// successful flip.
						event.submit(true);
						return flapObjectResult;
					}
				})
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new EmptySubscriber<FlapObjectResult<String>>() {
			@Override
			public void onError(Throwable error) {
				// A result with success false also ends up here, because the map step turns it
				// into a RuntimeException.
				Context context = FlipboardManager.getInstance().getAppContext();
				ToastHelper toastHelper = new ToastHelper(context);
				String message = !FlipboardManager.getInstance().getNetworkManager().isOffline() ? context.getString(R.string.error_no_server) : context.getString(R.string.error_no_wifi);
				toastHelper.showError(message);
			}

			@Override
			public void onNext(FlapObjectResult<String> flapObjectResult) {
				// Ad metrics come from the item's flint ad here; nothing is tracked when the ad or
				// its metric values are missing.
				Ad flintAd = item.getFlintAd();
				if (flintAd != null) {
					AdMetricValues metricValues = flintAd.getMetricValues();
					if (metricValues != null) {
						AdFlipTracker.trackFlip(metricValues.getFlip(), flintAd, true, false);
					}
				}
			}
		});
	}

	/**
	 * There is one listener at a time; each call replaces the previous one.
	 */
	public void setDismissListener(DismissListener listener) {
		this.dismissListener = listener;
	}
}
