/*
 * Gates the upload chain in MentionSheet on the storage permission. A denial is turned into an
 * error that ends the chain. Once permission is granted, it reserves an upload URL on the io
 * scheduler and maps the result through UploadUrlMapper.
 */
package flipboard.gui;

import flipboard.service.FlipboardManager;

import app.ui.FileUpload;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observable;

import io.reactivex.functions.Function;

/**
 * Reserves an upload URL once the storage permission has been granted.
 */
class PermissionGate implements Function<Boolean, Observable<FileUpload>> {
	final MentionSheet sheet;
	final String sourceUrl;

	PermissionGate(MentionSheet sheet, String sourceUrl) {
		this.sheet = sheet;
		this.sourceUrl = sourceUrl;
	}

	@Override
	public Observable<FileUpload> apply(Boolean granted) {
		if (!granted) {
			// Throwing inside flatMap sends this failure to the subscriber's onError.
			throw new RuntimeException("User denied permission!");
		}
		// The gate passes itself on so that the mapper can reach the sheet and the source URL.
		return FlipboardManager.getInstance().getFlap().getApi().reserveUrl().subscribeOn(Schedulers.io())
				.map(new UploadUrlMapper(this));
	}
}
