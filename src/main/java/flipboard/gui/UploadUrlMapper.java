/*
 * Pairs a reserved remote upload location with the path of the local file behind the sheet's
 * source URL. The FileUpload it returns is what MentionSheet then uploads.
 */
package flipboard.gui;

import flipboard.model.FlapObjectResult;

import app.ui.FileUpload;
import app.ui.UrlUtil;

import io.reactivex.functions.Function;

/**
 * Maps the result of reserveUrl() to a FileUpload.
 */
class UploadUrlMapper implements Function<FlapObjectResult<String>, FileUpload> {
	final PermissionGate permissionGate;

	UploadUrlMapper(PermissionGate permissionGate) {
		this.permissionGate = permissionGate;
	}

	@Override
	public FileUpload apply(FlapObjectResult<String> reservation) {
		if (!reservation.success) {
			// A failed reservation becomes an error that carries the server's error message.
			throw new RuntimeException(reservation.errormessage);
		}
		// The source URL is turned into a file path using the sheet's activity.
		String filePath = UrlUtil.getFilePath(permissionGate.sheet.activity, permissionGate.sourceUrl);
		return new FileUpload(reservation.result, filePath);
	}
}
