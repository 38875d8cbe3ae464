package flipboard.gui;

import flipboard.service.FlipboardManager;

import app.ui.FileUpload;

import rk.a_2;

import uj.m_2;

import xj.f_2;

/**
 * Reserves an upload URL once the storage permission has been granted.
 */
class PermissionGate implements f_2<Boolean, m_2<FileUpload>> {
	final MentionSheet sheet;
	final String sourceUrl;

	PermissionGate(MentionSheet sheet, String sourceUrl) {
		this.sheet = sheet;
		this.sourceUrl = sourceUrl;
	}

	@Override
	public m_2<FileUpload> apply(Boolean granted) {
		// A denial becomes an error, so the upload chain stops and MentionSheet shows its error
		// toast instead of reserving a URL.
		if (!granted) {
			throw new RuntimeException("User denied permission!");
		}
		return FlipboardManager.getInstance().getFlap().getApi().reserveUrl().v0(a_2.b())
				.d0(new UploadUrlMapper(this));
	}
}
