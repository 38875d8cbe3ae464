package flipboard.gui;

import flipboard.model.FlapObjectResult;

import app.ui.FileUpload;
import app.ui.UrlUtil;

import xj.f_2;

/**
 * Maps the result of reserveUrl() to a FileUpload.
 */
class UploadUrlMapper implements f_2<FlapObjectResult<String>, FileUpload> {
	final PermissionGate permissionGate;

	UploadUrlMapper(PermissionGate permissionGate) {
		this.permissionGate = permissionGate;
	}

	@Override
	public FileUpload apply(FlapObjectResult<String> stringFlapObjectResult) {
		// A failed reservation becomes an error carrying the server's message; on success the
		// reserved URL is paired with the local file path of the sheet's source.
		if (!stringFlapObjectResult.success) {
			throw new RuntimeException(stringFlapObjectResult.errormessage);
		}
		String fileString = UrlUtil.getFilePath(permissionGate.sheet.activity, permissionGate.sourceUrl);
		return new FileUpload(stringFlapObjectResult.result, fileString);
	}
}
